/*
 * Wraps an int array in an object; the no-argument constructor leaves arr null.
 */
package calradex.communication;

public class IntArray
{
	public int[] arr;

	public IntArray() {
	}

	public IntArray(int[] arr) {
		this.arr = arr;
	}
}
