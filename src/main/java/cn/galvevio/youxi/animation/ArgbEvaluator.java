/*
 * Blends two colours packed as ARGB ints. It splits each colour into four 8-bit channels, moves
 * each channel linearly by the fraction, and packs the results back into one int.
 */
package cn.galvevio.youxi.animation;

/** 
 * ******************************************************************************
 * @文件名称: ArgbEvaluator.java  【颜色值 估值器】【颜色值变化，过渡】
*******************************************************************************
 */
public class ArgbEvaluator implements TypeEvaluator
{

    public Object evaluate(float fraction, Object startValue, Object endValue)
    {
        int startInt = (Integer)startValue;
        // Masking with 0xff after the shift removes sign extension, so an alpha byte of 0xff reads
        // as 255 rather than -1.
        int startA = (startInt >> 24) & 0xff;
        int startR = ((startInt >> 16) & 0xff);
        int startG = ((startInt >> 8) & 0xff);
        int startB = startInt & 0xff;

        int endInt = (Integer)endValue;
        int endA = (endInt >> 24) & 0xff;
        int endR = ((endInt >> 16) & 0xff);
        int endG = ((endInt >> 8) & 0xff);
        int endB = endInt & 0xff;

        // Each channel is its start plus the truncated share of the difference; for example,
        // fraction 0.5 from red 0 to 255 gives 0 + (int)127.5 = 127.
        return (startA + (int)(fraction * (endA - startA))) << 24 |
                (startR + (int)(fraction * (endR - startR))) << 16 |
                (startG + (int)(fraction * (endG - startG))) << 8 |
                (startB + (int)(fraction * (endB - startB)));

    }
}
