package d.a.a.d.b.math;

/**
 * Helper methods for scaling stuff
 */
public class ScaleUtils{
    public static int scale(int dpValue, float scaling){
        // This rounds up, so 3 at 1.33 gives 4 (3.99 rounded up).
        return (int) Math.ceil(dpValue * scaling);
    }

}
