/*
 * Backs an immutable list with a slice of a shared array, elements array[offset] to array[offset +
 * size - 1], and get, copyIntoArray and the internalArray accessors all read through offset.
 * subList makes a new view over the same array, while reverse copies into a fresh one. The
 * constructor keeps the array it is given, so later writes to that array show through the list.
 */
package app.collect;

import java.util.Objects;

/**
 * Immutable list over the slice of array from offset, size elements long. Sub-lists share the
 * array.
 */
public final class RegularImmutableList extends ImmutableList {
    /**
     * Shared empty list, returned by subList and asImmutableList for every zero-length result.
     */
    public static final RegularImmutableList EMPTY = new RegularImmutableList(ObjectArrays.EMPTY_ARRAY, 0, 0);
    public final transient Object[] array;
    public final transient int offset;
    public final transient int size;

    public RegularImmutableList(Object[] array, int offset, int size) {
        this.array = array;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public final int copyIntoArray(Object[] objArr) {
        System.arraycopy(this.array, this.offset, objArr, 0, this.size);
        return this.size;
    }

    @Override
    public final int internalArrayStart() {
        return this.offset;
    }

    @Override
    public final int internalArrayEnd() {
        return this.offset + this.size;
    }

    @Override
    public final Object[] internalArray() {
        return this.array;
    }

    @Override // java.util.List
    public final Object get(int index) {
        Objects.checkIndex(index, this.size);
        // The index is checked against size, not the array length, so a slice never reads past its
        // end; with offset 2 and size 3, index 1 maps to array[3].
        return this.array[this.offset + index];
    }

    @Override
    public final ImmutableList reverse() {
        Object[] reversed = new Object[this.size];
        for (int i = 0; i < this.size; i++) {
            // Element i comes from the mirror position in the slice: with offset 2 and size 3,
            // reversed[0] is array[4] and reversed[2] is array[2].
            reversed[i] = this.array[this.offset + this.size - 1 - i];
        }
        return ImmutableList.asImmutableList(reversed, this.size);
    }

    @Override // java.util.List
    public final int size() {
        return this.size;
    }

    @Override // java.util.List
    public final ImmutableList subList(int fromIndex, int toIndex) {
        Objects.checkFromToIndex(fromIndex, toIndex, this.size);
        if (fromIndex == toIndex) {
            return EMPTY;
        }
        // fromIndex 1 and toIndex 3 on a list with offset 2 give offset 3 and size 2, still over
        // the same array.
        return new RegularImmutableList(this.array, this.offset + fromIndex, toIndex - fromIndex);
    }
}
