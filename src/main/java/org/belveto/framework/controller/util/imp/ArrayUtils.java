package org.belveto.framework.controller.util.imp;

/**
 * 
 * @Title : {@link }数组工具类。
 * @Descripton : {@link }
 */
public class ArrayUtils {

	/**
	 * 获取源数组中指定元素的前一个元素。
	 * 
	 * @param sourceArr
	 * @param element
	 * @param defValue
	 * @param isLoop
	 * @return int
	 */
	public static int getLast(int[] sourceArr, int element, int defValue, boolean isLoop) {
		if (sourceArr.length == 0)
			throw new IllegalArgumentException("The length of source array must be greater than 0.");

		return getLast(ObjectUtils.transformIntArray(sourceArr), element, defValue, isLoop);
	}

	/**
	 * 获取源数组中指定元素的前一个元素。
	 * 
	 * @param sourceArr
	 * @param element
	 * @param defValue
	 * @param isLoop
	 * @return long
	 */
	public static long getLast(long[] sourceArr, long element, long defValue, boolean isLoop) {
		if (sourceArr.length == 0)
			throw new IllegalArgumentException("The length of source array must be greater than 0.");

		return getLast(ObjectUtils.transformLongArray(sourceArr), element, defValue, isLoop);
	}

	/**
	 * 获取源数组中指定元素的前一个元素。
	 * 
	 * @param sourceArr
	 * @param element
	 * @param defValue
	 * @param isLoop
	 * @return <V>
	 */
	public static <V> V getLast(V[] sourceArr, V element, V defValue, boolean isLoop) {
		if (isEmpty(sourceArr))
			return defValue;

		int index = -1;
		for (int i = 0; i < sourceArr.length; i++) {
			if (ObjectUtils.isEquals(element, sourceArr[i])) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			return defValue;
		} else if (index == 0) {
			return isLoop ? sourceArr[sourceArr.length - 1] : defValue;
		} else {
			return sourceArr[index - 1];
		}
	}

	/**
	 * 
	 * @param sourceArr
	 * @param element
	 * @param isLoop
	 * @return <V>
	 */
	public static <V> V getLast(V[] sourceArr, V element, boolean isLoop) {
		return getLast(sourceArr, element, null, isLoop);
	}

	/**
	 * 获取源数组中指定元素的后一个元素。
	 * 
	 * @param sourceArr
	 * @param element
	 * @param defValue
	 * @param isLoop
	 * @return int
	 */
	public static int getNext(int[] sourceArr, int element, int defValue, boolean isLoop) {
		if (sourceArr.length == 0)
			throw new IllegalArgumentException("The length of source array must be greater than 0.");

		return getNext(ObjectUtils.transformIntArray(sourceArr), element, defValue, isLoop);
	}

	/**
	 * 
	 * @param sourceArr
	 * @param element
	 * @param defValue
	 * @param isLoop
	 * @return long
	 */
	public static long getNext(long[] sourceArr, long element, long defValue, boolean isLoop) {
		if (sourceArr.length == 0)
			throw new IllegalArgumentException("The length of source array must be greater than 0.");

		return getNext(ObjectUtils.transformLongArray(sourceArr), element, defValue, isLoop);
	}

	/**
	 * 
	 * @param sourceArr
	 * @param element
	 * @param defValue
	 * @param isLoop
	 * @return <V>
	 */
	public static <V> V getNext(V[] sourceArr, V element, V defValue, boolean isLoop) {
		if (isEmpty(sourceArr))
			return defValue;

		int index = -1;
		for (int i = 0; i < sourceArr.length; i++) {
			if (ObjectUtils.isEquals(element, sourceArr[i])) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			return defValue;
		} else if (index == sourceArr.length - 1) {
			return isLoop ? sourceArr[0] : defValue;
		} else {
			return sourceArr[index + 1];
		}
	}

	/**
	 * 获取源数组中指定元素的后一个元素。
	 * 
	 * @param sourceArr
	 * @param element
	 * @param isLoop
	 * @return <V>
	 */
	public static <V> V getNext(V[] sourceArr, V element, boolean isLoop) {
		return getNext(sourceArr, element, null, isLoop);
	}

	public static <V> boolean isEmpty(V[] sourceArr) {
		return sourceArr == null || sourceArr.length == 0;
	}
}
