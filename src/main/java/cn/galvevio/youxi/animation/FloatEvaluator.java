/*
 * Linearly interpolates between two numbers, converting both to float first.
 */
package cn.galvevio.youxi.animation;

/** 
 * ******************************************************************************
 * @文件名称: FloatEvaluator.java 【浮点值估值器】【浮点值变化，过渡】
*******************************************************************************
 */
public class FloatEvaluator implements TypeEvaluator<Number>
{

    public Float evaluate(float fraction, Number startValue, Number endValue)
    {
        float startFloat = startValue.floatValue();
        // For example, fraction 0.25 from 10 to 30 gives 10 + 0.25 * 20 = 15.
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }
}
