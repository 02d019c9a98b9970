/*
 * Mutable 2D point for touch positions, built from or written back to MotionEvent and
 * PointerCoords. The setters and the plus/minus operators change the instance in place and return
 * it for chaining, while getCopy gives an independent point. Two kinds of equality exist: an exact
 * one that hashCode matches, and a per-axis tolerance test for deciding whether a touch has moved.
 */
package com.drarovex.rubato.client.util;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

public class RubatoCoordinate {

  public float x;
  public float y;
  
  public RubatoCoordinate() {
    x = 0.0f;
    y = 0.0f;
  }
  
  public RubatoCoordinate(float x, float y) {
    this.x = x;
    this.y = y;
  }
  
  public RubatoCoordinate(MotionEvent toClone) {
    x = toClone.getX();
    y = toClone.getY();
  }
  
  public RubatoCoordinate(PointerCoords toClone) {
    this(toClone.x, toClone.y);
  }
  
  /**
   * Strict per-axis test: with tolerance 10, a point 9.9 away on each axis matches, but one
   * exactly 10 away on either axis does not.
   */
  public boolean equals(RubatoCoordinate coordinate, float tolerance) {
    return Math.abs(x - coordinate.x) < tolerance && Math.abs(y - coordinate.y) < tolerance;
  }
  
  public RubatoCoordinate set(float x, float y) {
    this.x = x;
    this.y = y;
    
    return this;
  }
  
  public PointerCoords toPointerCoords() {
    PointerCoords coords = new PointerCoords();
    
    coords.x = x;
    coords.y = y;
    
    return coords;
  }
  
  public RubatoCoordinate getCopy() {
    return new RubatoCoordinate(x, y);
  }
  
  public RubatoCoordinate set(MotionEvent event) {
    return set(event.getX(), event.getY());
  }
  
  public float getXDelta(RubatoCoordinate other) {
    return Math.abs(x - other.x);
  }
  
  public float getYDelta(RubatoCoordinate other) {
    return Math.abs(y - other.y);
  }
  
  /**
   * Returns the larger axis distance, not the Euclidean one: (0,0) to (3,-7) gives 7.
   */
  public float getDelta(RubatoCoordinate other) {
    float xDelta = getXDelta(other);
    float yDelta = getYDelta(other);
    
    return xDelta > yDelta ? xDelta : yDelta;
  }
  
  @Override
  public String toString() {
    return "(" + x + "," + y + ")";
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same bit patterns as equals(Object), so equal points hash alike; 0.0 and -0.0
    // differ, and NaN equals NaN.
    result = prime * result + Float.floatToIntBits(x);
    result = prime * result + Float.floatToIntBits(y);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof RubatoCoordinate))
      return false;
    RubatoCoordinate other = (RubatoCoordinate) obj;
    if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
      return false;
    if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
      return false;
    return true;
  }

  public RubatoCoordinate plusAssign(RubatoCoordinate coord) {
    x += coord.x;
    y += coord.y;
    
    return this;
  }
  
  public RubatoCoordinate minusAssign(RubatoCoordinate coord) {
    x -= coord.x;
    y -= coord.y;
    
    return this;
  }
}
