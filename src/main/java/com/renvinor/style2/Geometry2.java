/*
 * Holds two optional Vector3 sub-messages, min as field 1 and max as field 2, and records which
 * ones are present in a bit field (0x1 for min, 0x2 for max). The builder collects values from
 * another Geometry2 or from a stream, and buildMessage copies its references and bits into a new
 * instance. writeTo and getSerializedSize both emit only the present fields, so the two stay in
 * step. build also checks that every present sub-message is initialized.
 */
package com.renvinor.style2;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

/**
 * Bounding box of a model: optional Vector3 min = 1, optional Vector3 max = 2.
 */
public final class Geometry2 extends GeneratedMessageLite implements FillStyleOrBuilder {
  private Geometry2(Builder builder) {
    super(builder);
  }
  private Geometry2() {}

  private static final Geometry2 defaultInstance = new Geometry2();
  public static Geometry2 getDefaultInstance() {
    return defaultInstance;
  }
  public Geometry2 getDefaultInstanceForType() {
    return defaultInstance;
  }

  // bit 0x1: min is set, bit 0x2: max is set
  private int bitField;
  /**
   * Absent fields hold the default Vector3 rather than null, so the getters never return null;
   * only hasMin and hasMax tell whether a value was actually set.
   */
  private Vector3 min = Vector3.getDefaultInstance();
  private Vector3 max = Vector3.getDefaultInstance();

  public boolean hasMin() { return (bitField & 0x00000001) == 0x00000001; }
  public Vector3 getMin() { return min; }
  public boolean hasMax() { return (bitField & 0x00000002) == 0x00000002; }
  public Vector3 getMax() { return max; }

  public boolean isInitialized() {
    // Absent fields are not checked, so a message with neither field set counts as initialized.
    return (!hasMin() || min.isInitialized()) && (!hasMax() || max.isInitialized());
  }

  public void writeTo(CodedOutputStream output) throws IOException {
    if (hasMin()) output.writeMessage(1, min);
    if (hasMax()) output.writeMessage(2, max);
  }

  public int getSerializedSize() {
    int size = 0;
    // computeMessageSize counts the tag and the length prefix as well as the body, matching what
    // writeMessage emits in writeTo.
    if (hasMin()) size += CodedOutputStream.computeMessageSize(1, min);
    if (hasMax()) size += CodedOutputStream.computeMessageSize(2, max);
    return size;
  }

  public Builder newBuilderForType() { return newBuilder(); }
  public Builder toBuilder() { return newBuilder(this); }
  public static Builder newBuilder() { return new Builder(); }
  public static Builder newBuilder(Geometry2 prototype) { return new Builder().mergeFrom(prototype); }

  public static final class Builder extends GeneratedMessageLite.Builder<Geometry2, Builder>
      implements FillStyleOrBuilder {
    private int bitField;
    private Vector3 min = Vector3.getDefaultInstance();
    private Vector3 max = Vector3.getDefaultInstance();

    private Builder() {}

    public Builder clear() {
      super.clear();
      min = Vector3.getDefaultInstance();
      max = Vector3.getDefaultInstance();
      bitField = 0;
      return this;
    }
    /**
     * The clone takes the Vector3 references of the current state and copies its presence bits.
     */
    public Builder clone() { return new Builder().mergeFrom(buildMessage()); }
    public Geometry2 getDefaultInstanceForType() { return Geometry2.getDefaultInstance(); }

    public Geometry2 build() {
      Geometry2 result = buildMessage();
      if (!result.isInitialized()) {
        // Thrown only when a present sub-message is not initialized; buildPartial skips this
        // check.
        throw newUninitializedMessageException(result);
      }
      return result;
    }
    public Geometry2 buildPartial() { return buildMessage(); }

    Geometry2 buildMessage() {
      Geometry2 result = new Geometry2(this);
      result.min = min;
      result.max = max;
      result.bitField = bitField;
      return result;
    }

    public boolean isInitialized() {
      return ((bitField & 0x00000001) == 0 || min.isInitialized())
          && ((bitField & 0x00000002) == 0 || max.isInitialized());
    }

    public Builder mergeFrom(Geometry2 other) {
      // The default instance has no field set, so merging it would change nothing.
      if (other == Geometry2.getDefaultInstance()) return this;
      if (other.hasMin()) {
        // If this builder already has a min, the two values are combined through a Vector3
        // builder; otherwise other's instance is taken as it is. For example, with only min set
        // here and only max set in other, min stays unchanged and max becomes other's max.
        min = (bitField & 0x00000001) == 0x00000001 ? Vector3.newBuilder(min).mergeFrom(other.min).buildResult() : other.min;
        bitField |= 0x00000001;
      }
      if (other.hasMax()) {
        max = (bitField & 0x00000002) == 0x00000002 ? Vector3.newBuilder(max).mergeFrom(other.max).buildResult() : other.max;
        bitField |= 0x00000002;
      }
      return this;
    }
    public Builder mergeGeometry2(Geometry2 other) { return mergeFrom(other); }

    public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          // A tag is the field number shifted left by 3, ORed with wire type 2 (length-delimited):
          // field 1 gives 8+2=10 and field 2 gives 16+2=18.
          case 10:
          case 18: {
            int bit = tag == 10 ? 0x00000001 : 0x00000002;
            Vector3.Builder subBuilder = Vector3.newBuilder();
            // A field that appears again in the input merges into its earlier value instead of
            // replacing it.
            if ((bitField & bit) == bit) subBuilder.mergeFrom(tag == 10 ? min : max);
            input.readMessage(subBuilder, extensionRegistry);
            if (tag == 10) min = subBuilder.buildResult(); else max = subBuilder.buildResult();
            bitField |= bit;
            break;
          }
          default:
            // Unknown fields are skipped, and a false return from parseUnknownField ends this
            // message.
            if (!parseUnknownField(input, extensionRegistry, tag)) return this;
            break;
        }
      }
    }
  }
}
