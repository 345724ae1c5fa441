/*
 * Maps a hash of four ints to an int id, using one flat int array with five slots per entry: the
 * id, then the four hash parts. Entries are appended with add and ordered by sort, which compares
 * the four parts in turn as signed ints. getId then finds an entry by binary search, returning
 * HashStore.NOHASH when it is absent, and gives correct results only after sort. The array
 * constructor wraps data such as getInternalData returns, for lookups.
 */
package calradex.storage;

import calradex.Log;
import calradex.domain.Hash;

public class SlimHashMap {	
	
	int size;
	int[] arr;
	int index = 0;
	
	public SlimHashMap(int size) {
		this.size = size;
		// All size entries take part in sort and getId, including any that add never filled; those
		// hold zeros.
		arr = new int[size * 5];
	}
	
	public SlimHashMap(int[] arr) {
		this.size = arr.length / 5;
		this.arr = arr;
		// A wrapped array is for lookups only: with this negative index, any call to add throws.
		this.index = Integer.MIN_VALUE;
	}
	
	public void add(int id, int part1, int part2, int part3, int part4) {
		arr[index] = id;
		arr[index + 1] = part1;
		arr[index + 2] = part2;
		arr[index + 3] = part3;
		arr[index + 4] = part4;
		index += 5;
	}
	
	public void add(Hash hash, int id) {
		add(id, hash.part1, hash.part2, hash.part3, hash.part4);
	}
	
	public boolean contains(Hash hash) {
		if(getId(hash.part1, hash.part2, hash.part3, hash.part4) != HashStore.NOHASH) {
			return true;
		}
		return false;
	}
	
	/**
	 * Takes an entry number, not an array offset. A negative result means the stored hash sorts
	 * before the key.
	 */
	private int compare(int index, int part1, int part2, int part3, int part4) {
		
		int pos = index * 5;
		int r = Integer.compare(arr[pos + 1], part1);
		if(r != 0) return r;
		r = Integer.compare(arr[pos + 2], part2);
		if(r != 0) return r;
		r = Integer.compare(arr[pos + 3], part3);
		if(r != 0) return r;
		r = Integer.compare(arr[pos + 4], part4);
		return r;
	}
	
	public int size() {
		return size;
	}
	
	public int getId(Hash hash) {		
		return getId(hash.part1, hash.part2, hash.part3, hash.part4);
	}
		
	public int getId(int part1, int part2, int part3, int part4) {
		
		int low = 0;
		int high = (this.size-1);
		
		while(low <= high) {
			// Computed this way so that low plus high cannot overflow.
			int mid = low + (high-low)/2;
			int r = compare(mid, part1, part2, part3, part4);
			
			if(r < 0) {
				low = mid +1;
			}
			else if(r > 0) {
				high = mid -1;
			}
			else {
				return arr[mid*5];
			}
		}
		return HashStore.NOHASH;
	}
	
	private static final void swap(int[] arr, int x, int y) {
		int temp = arr[x];
		arr[x] = arr[y];
		arr[y] = temp;
	}
	
	private void swap5(int[] arr, int i, int j) {
		swap(arr, i, j);
		swap(arr, i+1, j+1);
		swap(arr, i+2, j+2);
		swap(arr, i+3, j+3);
		swap(arr, i+4, j+4);
	}	
	
	/**
	 * Lomuto partition over array offsets. The entry at high is the pivot, smaller entries are
	 * swapped to the front, and the pivot's final offset is returned. For example, with three
	 * entries low is 0 and high is 10.
	 */
	private int partition(int[] arr, int low, int high) {
		int i = (low -5);
		for (int j = low; j <= high-5; j+=5) {
			if(compare(j, high) < 0) {
				i+=5;
				swap5(arr, i, j);
			}
		}
		swap5(arr, i+5, high);
		return (i+5);
	}
	
	/**
	 * Takes raw array offsets, unlike the entry-number compare above.
	 */
	private int compare(int i, int j) {
		int r = Integer.compare(arr[i+1], arr[j+1]);
		if(r != 0) return r;
		r = Integer.compare(arr[i+2], arr[j+2]);
		if(r != 0) return r;
		r = Integer.compare(arr[i+3], arr[j+3]);
		if(r != 0) return r;
		return Integer.compare(arr[i+4], arr[j+4]);
	}	
	
	/* The main function that implements QuickSort()
     arr[] --> Array to be sorted,
      low  --> Starting index,
      high  --> Ending index
    */
	private void quickSort(int[] arr, int low, int high) {
        if (low < high)
        {
        	
            /* pi is partitioning index, arr[p] is now
               at right place */
            int pi = partition(arr, low, high);
  
            // Recursively sort elements before
            // partition and after partition
            quickSort(arr, low, pi-5);
            quickSort(arr, pi+5, high);
        }
	}
	
	public void sort() {
		// Passes the offsets of the first and last entries. An empty array gives a high of -5, so
		// nothing is sorted.
		quickSort(arr, 0, arr.length-5);
	}
	
	public void print() {
		for (int i = 0; i < arr.length; i+=5) {
			Log.write(arr[i+1] + "," + arr[i+2] + "," + arr[i+3] + "," + arr[i+4]);
		}
	}
	
	public int[] getInternalData() {
		return arr;
	}
}
