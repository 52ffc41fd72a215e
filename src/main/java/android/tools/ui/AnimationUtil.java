package android.tools.ui;

/**
 * Each call maps one time value to an eased integer value.
 */
public class AnimationUtil {
    /**
     * Quadratic easing out - decelerating to zero velocity
     */
    public static int quadraticOutEase(float currentTime, float startValue, float changeInValue, float duration) {
        currentTime /= duration;
        // Example: time 5 of 10, start 0, change 100 gives 75.
        return (int) (-changeInValue * currentTime * (currentTime - 2) + startValue);
    }
}
