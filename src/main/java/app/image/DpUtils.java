package app.image;

import android.content.Context;

public class DpUtils {
	
	/**
	 * Divides a by b and rounds the result down to an integer.
	 * @param a dividend
	 * @param b divisor
	 * @return integer result of dividing floating point a by floating point b
	 */
	public static int floorDivide(float a, float b){
		return (int)Math.floor(a/b);
	}
	
	/**
	 * Returns -1 when there is no context. For example, 16 dp at density 2.0 is 32 px.
	 */
	public static float dpToPx(Context context, float dp) {
		if (context == null) {
			return -1;
		}
		return dp * context.getResources().getDisplayMetrics().density;
	}
	
}
