/*
 * Computes quadratic ease-out animation values, truncated to int.
 */
package uk.co.valvavio.android.tools.ui;

public class AnimationUtil {
	
	public static int quadraticOutEase(float currentTime, float startValue, float changeInValue,  float duration){
		float normalisedTime=	currentTime / duration;
	    // Example: start 0, change 100, time 5 of 10 gives 75.
	    return (int)(-changeInValue * normalisedTime * (normalisedTime - 2) + startValue);
	}

}
