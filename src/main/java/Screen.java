import javax.microedition.lcdui.Graphics;

/**
 * Base for game screens; Main calls tick on the current screen each unpaused frame, and hide when
 * a queued screen takes over.
 */
public abstract class Screen
{

	/**
	 * If a transition between scenes was called, this is because this flag
	 * is enabled.
	 */
	static boolean transitionPending;
	
	/**
	 * Here is stored the index of the next scene to transition, if any.
	 */
	static int transitionIndex;
	
	/**
	 * Game logic
	 */
	public void tick()
	{
	}
	
	/**
	 * Device dependant update (buffering, etc.).
	 */
	public void update()
	{
	}

	/**
	 * Renders the scene.
	 */
	public void render(Graphics g)
	{
	}

	/**
	 * Sets a scheduled transition or screen change.
	 * @param index
	 */
	public final void setPendingTransition(int index)
	{
		// Static, so only one pending transition exists at a time for all screens.
		transitionPending = true;
		transitionIndex = index;
	}

	/**
	 * Default code is empty.
	 */
	public void show() 
	{
	}

	/**
	 * Called when this screen is taken from the queue and made the current
	 * one. Default code is empty.
	 */
	public void hide() 
	{
	}
}
