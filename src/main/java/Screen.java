import javax.microedition.lcdui.Graphics;

/**
 * Base for game screens; Main calls tick on the current screen each unpaused frame, and enter on
 * a queued screen when it takes over.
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
	 * Handles the keys; SoundCanvas calls it on every key press.
	 */
	public void keyPressed()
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
	 * Called on every key release. Default code is empty.
	 */
	public void keyReleased() 
	{
	}

	/**
	 * Called when this screen is taken from the queue and made the current
	 * one. Default code is empty.
	 */
	public void enter() 
	{
	}
}
