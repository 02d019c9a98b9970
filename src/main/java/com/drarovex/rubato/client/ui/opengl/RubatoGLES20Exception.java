package com.drarovex.rubato.client.ui.opengl;

/**
 * A runtime exception thrown because of an OpenGL ES2.0 operation.
 */
public class RubatoGLES20Exception extends RuntimeException
{
	/**
	 * Create a default instance.
	 */
	public RubatoGLES20Exception()
	{
		// Unchecked, so GL code can throw it without declaring it. The renderer's onDrawFrame
		// catches it, logs a warning and skips that frame's draw.
		super();
	}

	/**
	 * Create an instance with a custom message.
	 * 
	 * @param msg The custom message.
	 */
	public RubatoGLES20Exception(String msg)
	{
		super(msg);
	}

	/**
	 * Create an instance with the given cause.
	 * 
	 * @param cause The cause of this exception.
	 */
	public RubatoGLES20Exception(final Throwable cause)
	{
		super(cause);
	}

	/**
	 * Create an instance with a custom message and cause.
	 * 
	 * @param msg The custom message.
	 * @param cause The cause of this exception.
	 */
	public RubatoGLES20Exception(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}
}
