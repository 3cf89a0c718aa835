/*
 * Holds an RGBA color as four float channels, all required, and reads and writes it in the
 * protobuf binary wire format as fixed 32-bit fields 1 to 4. The Builder tracks each channel's
 * value and presence bit, and buildPartial copies them into a message. That message's presenceBits
 * drive the has methods, isInitialized, getSerializedSize and writeTo. FillStyle uses it as its
 * nested color and merges instances channel by channel through Builder.mergeFrom. The
 * initialization state and serialized size are computed on first use and cached.
 */
package com.renvinor.style2;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

public final class RgbaColor extends
    GeneratedMessageLite implements
    FillStyleOrBuilder {
  private static final long serialVersionUID = 0L;

  private RgbaColor(Builder builder) {
    super(builder);
  }
  private RgbaColor() {}

  /**
   * Shared instance with all channels 0F and no presence bits, so it reports not initialized.
   * FillStyle uses it as the unset color and compares against it by identity.
   */
  private static final RgbaColor DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new RgbaColor();
    DEFAULT_INSTANCE.red_ = 0F;
    DEFAULT_INSTANCE.green_ = 0F;
    DEFAULT_INSTANCE.blue_ = 0F;
    DEFAULT_INSTANCE.alpha_ = 0F;
  }

  public static RgbaColor getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public RgbaColor getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  // One bit per field, set when the field is present.
  private int presenceBits;
  /**
   * Bit layout in presenceBits: 0x1 red, 0x2 green, 0x4 blue, 0x8 alpha.
   */
  private float red_;
  public boolean hasRed() {
    return (presenceBits & 0x00000001) == 0x00000001;
  }
  public float getRed() {
    return red_;
  }

  private float green_;
  public boolean hasGreen() {
    return (presenceBits & 0x00000002) == 0x00000002;
  }
  public float getGreen() {
    return green_;
  }

  private float blue_;
  public boolean hasBlue() {
    return (presenceBits & 0x00000004) == 0x00000004;
  }
  public float getBlue() {
    return blue_;
  }

  private float alpha_;
  public boolean hasAlpha() {
    return (presenceBits & 0x00000008) == 0x00000008;
  }
  public float getAlpha() {
    return alpha_;
  }

  /**
   * -1 means unchecked, 0 missing a channel, 1 complete; the result is kept for later calls.
   */
  private byte memoizedIsInitialized = -1;
  public boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // A channel counts as set by its presence bit, not its value, so an explicit 0F passes while
    // an absent channel fails.
    if (!hasRed()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasGreen()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasBlue()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasAlpha()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Fills the size cache before writing; channels go out in the order red, green, blue, alpha,
    // each only when present.
    getSerializedSize();
    if (((presenceBits & 0x00000001) == 0x00000001)) {
      output.writeFloat(1, red_);
    }
    if (((presenceBits & 0x00000002) == 0x00000002)) {
      output.writeFloat(2, green_);
    }
    if (((presenceBits & 0x00000004) == 0x00000004)) {
      output.writeFloat(3, blue_);
    }
    if (((presenceBits & 0x00000008) == 0x00000008)) {
      output.writeFloat(4, alpha_);
    }
  }

  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    // Each present channel costs 5 bytes (one tag byte plus a four-byte fixed32 float), so a
    // complete color is 20 bytes.
    size = 0;
    if (((presenceBits & 0x00000001) == 0x00000001)) {
      size += com.google.protobuf.CodedOutputStream
        .computeFloatSize(1, red_);
    }
    if (((presenceBits & 0x00000002) == 0x00000002)) {
      size += com.google.protobuf.CodedOutputStream
        .computeFloatSize(2, green_);
    }
    if (((presenceBits & 0x00000004) == 0x00000004)) {
      size += com.google.protobuf.CodedOutputStream
        .computeFloatSize(3, blue_);
    }
    if (((presenceBits & 0x00000008) == 0x00000008)) {
      size += com.google.protobuf.CodedOutputStream
        .computeFloatSize(4, alpha_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  protected final Object writeReplace()
      throws java.io.ObjectStreamException {
    return super.writeReplace();
  }

  public static Builder newBuilder() {
    return new Builder();
  }
  public static Builder newBuilder(RgbaColor prototype) {
    return newBuilder().mergeFrom(prototype);
  }
  public Builder newBuilderForType() {
    return newBuilder();
  }
  public Builder toBuilder() {
    return newBuilder(this);
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
          RgbaColor, Builder> implements
      FillStyleOrBuilder {
    private Builder() {}

    /**
     * Same bit layout as the message's presenceBits.
     */
    private int bitField;

    private float red_ ;

    private float green_ ;

    private float blue_ ;

    private float alpha_ ;

    public Builder clear() {
      super.clear();
      red_ = 0F;
      bitField = (bitField & ~0x00000001);
      green_ = 0F;
      bitField = (bitField & ~0x00000002);
      blue_ = 0F;
      bitField = (bitField & ~0x00000004);
      alpha_ = 0F;
      bitField = (bitField & ~0x00000008);
      return this;
    }

    /**
     * Snapshots the builder through buildPartial and merges it into a fresh builder, so only
     * channels whose bit is set carry over.
     */
    public Builder clone() {
      return new Builder().mergeFrom(buildPartial());
    }

    public RgbaColor getDefaultInstanceForType() {
      return RgbaColor.getDefaultInstance();
    }

    public RgbaColor build() {
      RgbaColor result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Channel values are copied even when unset, so an absent channel reads as 0F while its has
     * method returns false.
     */
    public RgbaColor buildPartial() {
      RgbaColor result = new RgbaColor(this);
      int fromBits = bitField;
      int toBits = 0;
      if ((fromBits & 0x00000001) == 0x00000001) {
        toBits |= 0x00000001;
      }
      result.red_ = red_;
      if ((fromBits & 0x00000002) == 0x00000002) {
        toBits |= 0x00000002;
      }
      result.green_ = green_;
      if ((fromBits & 0x00000004) == 0x00000004) {
        toBits |= 0x00000004;
      }
      result.blue_ = blue_;
      if ((fromBits & 0x00000008) == 0x00000008) {
        toBits |= 0x00000008;
      }
      result.alpha_ = alpha_;
      result.presenceBits = toBits;
      return result;
    }

    /**
     * Copies only the channels set in other and leaves the rest untouched. For example, merging a
     * color with only alpha set into one with red, green and blue gives a complete color.
     */
    public Builder mergeFrom(RgbaColor other) {
      if (other != RgbaColor.getDefaultInstance()) {
        if (other.hasRed()) {
          bitField |= 0x00000001;
          red_ = other.getRed();
        }
        if (other.hasGreen()) {
          bitField |= 0x00000002;
          green_ = other.getGreen();
        }
        if (other.hasBlue()) {
          bitField |= 0x00000004;
          blue_ = other.getBlue();
        }
        if (other.hasAlpha()) {
          bitField |= 0x00000008;
          alpha_ = other.getAlpha();
        }
      }
      return this;
    }

    /**
     * Same rule as the message check, but evaluated on the builder bits on each call without
     * caching.
     */
    public boolean isInitialized() {
      return ((bitField & 0x00000001) == 0x00000001)
          && ((bitField & 0x00000002) == 0x00000002)
          && ((bitField & 0x00000004) == 0x00000004)
          && ((bitField & 0x00000008) == 0x00000008);
    }

    /**
     * Tags are the field number times 8 plus wire type 5 (fixed32): 13 red, 21 green, 29 blue, 37
     * alpha. A repeated channel overwrites the earlier value, and tag 0 marks the end of input.
     */
    public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          case 13:
            bitField |= 0x00000001;
            red_ = input.readFloat();
            break;
          case 21:
            bitField |= 0x00000002;
            green_ = input.readFloat();
            break;
          case 29:
            bitField |= 0x00000004;
            blue_ = input.readFloat();
            break;
          case 37:
            bitField |= 0x00000008;
            alpha_ = input.readFloat();
            break;
          default:
            // Unknown fields are skipped; false signals an end-group tag, which ends this message.
            if (!parseUnknownField(input, extensionRegistry, tag)) {
              return this;
            }
            break;
        }
      }
    }
  }
}
