/*
 * Holds one row-key component slot per index field and builds the component for a slot from the
 * Java type of the value passed to set. descendingOrder is chosen per slot, while the
 * missingAndNullFirst flag fixed at construction goes to every null and missing component. Slots
 * stay null until set, and reset or init clears them.
 */
package com.galvitor.db.indexrowkeyfmt;

import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class IndexRowKeyComponentArray {
  private boolean missingAndNullFirst_;
  private int numComponents_;
  private IndexRowKeyComponent[] components_;

  public IndexRowKeyComponentArray(int numComponents, boolean missingAndNullFirst) {
    this.missingAndNullFirst_ = missingAndNullFirst;
    init(numComponents);
  }

  /**
   * Allocates a new array, which drops any earlier components; reset then nulls every slot.
   */
  public void init(int numComponents) {
    this.numComponents_ = numComponents;
    components_ = new IndexRowKeyComponent[numComponents_];
    this.reset();
  }

  public void reset() {
    for (int i = 0; i < numComponents_; ++i) {
      components_[i] = null;
    }
  }

  public void set(int idx, Error componentValue, boolean descendingOrder) {
    // The bound is checked only when assertions are enabled; otherwise a too-large idx throws
    // ArrayIndexOutOfBoundsException at the store, in every set overload.
    assert(idx < numComponents_);
    // descendingOrder is not passed on, so error components are always built ascending.
    components_[idx] = new ErrorComponent(componentValue);
  }

  public void set(int idx, Null componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new NullComponent(missingAndNullFirst_, descendingOrder);
  }

  public void set(int idx, boolean componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new BooleanComponent(componentValue, descendingOrder);
  }

  /**
   * With a size, the bytes become a ByteArrayComponent that encodes only componentSize bytes; the
   * byte[] overload without a size builds a StringComponent instead.
   */
  public void set(int idx, byte[] componentValue, int componentSize, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new ByteArrayComponent(componentValue, componentSize, descendingOrder);
  }

  /**
   * No value means the field is missing.
   */
  public void set(int idx, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new MissingComponent(missingAndNullFirst_, descendingOrder);
  }

  /**
   * byte, short, int, long, float and double values all map to NumericComponent.
   */
  public void set(int idx, byte componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new NumericComponent(componentValue, descendingOrder);
  }

  public void set(int idx, short componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new NumericComponent(componentValue, descendingOrder);
  }

  public void set(int idx, int componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new NumericComponent(componentValue, descendingOrder);
  }

  public void set(int idx, long componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new NumericComponent(componentValue, descendingOrder);
  }

  public void set(int idx, float componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new NumericComponent(componentValue, descendingOrder);

  }
  public void set(int idx, double componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new NumericComponent(componentValue, descendingOrder);
  }

  public void set(int idx, byte[] componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new StringComponent(componentValue, descendingOrder);
  }

  public void set(int idx, OTime componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new TimeComponent(componentValue, descendingOrder);
  }

  public void set(int idx, OTimestamp componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new TimestampComponent(componentValue, descendingOrder);
  }

  public void set(int idx, ODate componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new DateComponent(componentValue, descendingOrder);
  }

  public void set(int idx, OArray componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new ArrayComponent(componentValue, descendingOrder);
  }
  public void set(int idx, OMap componentValue, boolean descendingOrder) {
    assert(idx < numComponents_);
    components_[idx] = new MapComponent(componentValue, descendingOrder);
  }


  /**
   * Returns null for a slot not yet set.
   */
  public IndexRowKeyComponent get(int idx) {
    return components_[idx];
  }

  /**
   * Returns the nearest set slot left of idx, or -1 when there is none: with only slot 0 set, idx
   * 2 gives 0 and idx 0 gives -1, because the loop ends with i at -1.
   */
  public int getInitializedLeftSibling(int idx) {
    int i = idx - 1;
    for (; i >= 0; --i) {
      if (components_[i] != null) {
        return i;
      }
    }

    return (i);
  }


  public int getNumComponents() { return this.numComponents_; }
}
