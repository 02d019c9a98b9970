/*
 * Immutable holder of four Android resource ids for one gesture tutorial item, fixed by the
 * constructor; the gesture popup loads the title and description as text, the image as a drawable
 * and the video as a string.
 */
package com.drarovex.rubato.client.ui.tutorial;

/**
 * Contains static tutorial data.
 */
public class RubatoGestureTutorialEntry {
  // Is an android resource id, a string resource.
  private final int title;
  private final int description;
  private final int image;
  private final int video;
  
  public RubatoGestureTutorialEntry(int title, int description, int image, int video) {
    this.title = title;
    this.description = description;
    this.image = image;
    this.video = video;
  }
  
  public int getTitle() {
    return title;
  }

  public int getDescription() {
    return description;
  }

  public int getImage() {
    return image;
  }
  
  public int getVideo() {
    return video;
  }
}
