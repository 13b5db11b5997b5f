// Hands out the one renderer that sprites draw through.
public final class RenderManager {

	/**
	 * There is one shared Renderer, so its origin, state and target are common to every caller.
	 */
	private static Renderer renderer = new Renderer();

	public static Renderer getRenderer() {
		return renderer;
	}
}
