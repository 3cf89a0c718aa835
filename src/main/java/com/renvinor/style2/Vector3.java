/*
 * Holds an immutable three-component float vector and converts it to and from the protocol buffer
 * wire format. A Builder gathers x, y and z with presence bits, from another Vector3 or from a
 * CodedInputStream, and buildResult copies them into a new Vector3. All three components are
 * required: build throws when any bit is missing, and the message's isInitialized memoizes the
 * same check. The serialized size is memoized as well, and writeTo fills that memo before writing.
 */
package com.renvinor.style2;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.ObjectStreamException;

public final class Vector3 extends
    GeneratedMessageLite implements
    FillStyleOrBuilder {
  // Use Vector3.newBuilder() to construct.

  @Override
  public final MessageLite getDefaultInstanceForType() {
    return defaultInstance;
  }

  @Override
  public final MessageLite.Builder newBuilderForType() { return newBuilder(); }

  @Override
  public final MessageLite.Builder toBuilder() { return newBuilder(this); }

  @Override
  protected final Object writeReplace()
      throws ObjectStreamException {
    return super.writeReplace();
  }

  private Vector3(Builder builder) {
    super(builder);
  }
  private Vector3() {}

  /**
   * Empty instance created in the static block with every component 0 and no presence bits, so it
   * is not initialized. mergeFrom(Vector3) skips it by identity.
   */
  private static final Vector3 defaultInstance;
  public static Vector3 getDefaultInstance() {
    return defaultInstance;
  }

  /**
   * Presence bits are 0x01 x, 0x02 y and 0x04 z, assigned only in buildResult.
   */
  private int bitField;

  @Override
  public final boolean isInitialized() {
    // The memo uses -1 for not yet checked, 0 for incomplete and 1 for complete.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) return isInitialized == 1;

    if (!hasX()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasY()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasZ()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  // required float x = 1;
  public final boolean hasX() {
    return ((bitField & 0x00000001) == 0x00000001);
  }
  /**
   * A component equal to 0 is still present and still written; presence comes from bitField, not
   * from the value.
   */
  private float x;
  public final float getX() {
    return x;
  }

  // required float y = 2;
  public final boolean hasY() {
    return ((bitField & 0x00000002) == 0x00000002);
  }
  private float y;
  public final float getY() {
    return y;
  }

  // required float z = 3;
  public final boolean hasZ() {
    return ((bitField & 0x00000004) == 0x00000004);
  }
  private float z;
  public final float getZ() {
    return z;
  }

  private byte memoizedIsInitialized = -1;
  public final void writeTo(CodedOutputStream output) throws IOException {
    getSerializedSize();
    if (((bitField & 0x00000001) == 0x00000001)) {
      output.writeFloat(1, x);
    }
    if (((bitField & 0x00000002) == 0x00000002)) {
      output.writeFloat(2, y);
    }
    if (((bitField & 0x00000004) == 0x00000004)) {
      output.writeFloat(3, z);
    }
  }

  private int memoizedSerializedSize = -1;
  /**
   * Example: with all three components set, each costs one tag byte plus four fixed bytes, so the
   * size is 15. With only x set, it is 5.
   */
  public final int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField & 0x00000001) == 0x00000001)) {
      size += CodedOutputStream
        .computeFloatSize(1, x);
    }
    if (((bitField & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream
        .computeFloatSize(2, y);
    }
    if (((bitField & 0x00000004) == 0x00000004)) {
      size += CodedOutputStream
        .computeFloatSize(3, z);
    }
    memoizedSerializedSize = size;
    return size;
  }

  private static final long serialVersionUID = 0L;

  public static Builder newBuilder() { return new Builder(); }
  /**
   * Copies only the components present in prototype; absent ones stay at the builder's 0.
   */
  public static Builder newBuilder(Vector3 prototype) {
    return new Builder().mergeFrom(prototype);
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        Vector3, Builder> implements FillStyleOrBuilder {

    private int bitField;
    private float x;
    private float y;
    private float z;

    private Builder() {}

    @Override
    public final MessageLite build() {
      Vector3 result = buildResult();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public final MessageLite buildPartial() {
      return buildResult();
    }

    @Override
    public final Vector3 getDefaultInstanceForType() {
      return Vector3.getDefaultInstance();
    }

    @Override
    public final Builder clone() {
      // Round-trips through a fresh result, so values and presence bits both carry over to the
      // copy.
      return new Builder().mergeFrom(buildResult());
    }

    /**
     * Zeroes each component and clears its bit, matching the default instance.
     */
    private Builder resetFields() {
      super.clear();
      x = 0F;
      bitField = (bitField & ~0x00000001);
      y = 0F;
      bitField = (bitField & ~0x00000002);
      z = 0F;
      bitField = (bitField & ~0x00000004);
      return this;
    }

    public final boolean isInitialized() {
      return ((bitField & 0x00000001) == 0x00000001)
          && ((bitField & 0x00000002) == 0x00000002)
          && ((bitField & 0x00000004) == 0x00000004);
    }

    /**
     * Copies all three values unconditionally and copies each presence bit only where the builder
     * has it set.
     */
    public final Vector3 buildResult() {
      Vector3 result = new Vector3(this);
      int fromBitField = bitField;
      int toBitField = 0;
      if (((fromBitField & 0x00000001) == 0x00000001)) {
        toBitField |= 0x00000001;
      }
      result.x = x;
      if (((fromBitField & 0x00000002) == 0x00000002)) {
        toBitField |= 0x00000002;
      }
      result.y = y;
      if (((fromBitField & 0x00000004) == 0x00000004)) {
        toBitField |= 0x00000004;
      }
      result.z = z;
      result.bitField = toBitField;
      return result;
    }

    public final Builder mergeFrom(Vector3 other) {
      // Present components of other overwrite the builder's values, and absent ones are left
      // alone.
      if (other == getDefaultInstance()) return this;
      if (other.hasX()) {
        bitField |= 0x00000001;
        x = other.getX();
      }
      if (other.hasY()) {
        bitField |= 0x00000002;
        y = other.getY();
      }
      if (other.hasZ()) {
        bitField |= 0x00000004;
        z = other.getZ();
      }
      return this;
    }

    public final Builder clear() {
      resetFields();
      return this;
    }

    @Override
    public final Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Tags 13, 21 and 29 are fields 1, 2 and 3 with wire type 5, a fixed 32-bit value, since
      // number times 8 plus 5 gives those tags. A float sent with another wire type goes to
      // parseUnknownField and does not set that component.
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!parseUnknownField(input, extensionRegistry, tag)) return this;
            break;
          }
          case 13: {
            bitField |= 0x00000001;
            x = input.readFloat();
            break;
          }
          case 21: {
            bitField |= 0x00000002;
            y = input.readFloat();
            break;
          }
          case 29: {
            bitField |= 0x00000004;
            z = input.readFloat();
            break;
          }
        }
      }
    }
  }

  static {
    // Leaves bitField at 0, so the default instance reports x, y and z absent even though all
    // three hold 0.
    defaultInstance = new Vector3();
    defaultInstance.x = 0F;
    defaultInstance.y = 0F;
    defaultInstance.z = 0F;
  }
}
