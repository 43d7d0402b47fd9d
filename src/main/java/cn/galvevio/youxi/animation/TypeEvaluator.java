/*
 * Contract for computing an in-between value of type T from a progress fraction and the start and
 * end values.
 */
package cn.galvevio.youxi.animation;

/** 
 * ******************************************************************************
 * @文件名称: TypeEvaluator.java [变化，过渡估值接口]【接口】
*******************************************************************************
 */
public interface TypeEvaluator<T>
{
    /**
     * In both implementations shown, fraction 0 yields startValue and 1 yields endValue.
     */
    public T evaluate(float fraction, T startValue, T endValue);
}
