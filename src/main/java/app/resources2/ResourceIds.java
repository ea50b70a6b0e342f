/*
 * Exposes three int constants that other code can reference, each set once in the static
 * initializer below.
 */
package app.resources2;

public abstract class ResourceIds {

	
	public static final int firstResId;
	public static final int secondResId;
	public static final int thirdResId;

	static {
		
		firstResId = 2130968628;
		secondResId = 2130969152;
		thirdResId = 2130969361;
	}
}
