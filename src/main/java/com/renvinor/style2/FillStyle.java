/*
 * Holds a fill description (a required color kind, an optional RGBA color and an optional texture
 * URL string) and reads and writes it in the protobuf binary wire format. The Builder collects
 * field values and presence bits, and buildPartial copies them into a message. That message's own
 * presenceBits drive the has methods, isInitialized, getSerializedSize and writeTo. Parsing goes
 * through Builder.mergeFrom(CodedInputStream, ...), which combines repeated color occurrences into
 * one value. The initialization check and the serialized size are computed once and cached, which
 * relies on a built message's fields staying fixed.
 */
package com.renvinor.style2;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

import java.io.IOException;

public final class FillStyle extends
    GeneratedMessageLite implements
    FillStyleOrBuilder {
  private static final long serialVersionUID = 0L;

  private FillStyle(Builder builder) {
    super(builder);
  }
  private FillStyle() {}

  /**
   * Shared empty message with no presence bits set, so every has method is false and isInitialized
   * is false because colorType is required. mergeFrom compares against it by identity to skip
   * work.
   */
  private static final FillStyle DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new FillStyle();
    DEFAULT_INSTANCE.colorType_ = ColorType.COLOR;
    DEFAULT_INSTANCE.color_ = RgbaColor.getDefaultInstance();
    DEFAULT_INSTANCE.textureUrl_ = "";
  }

  public static FillStyle getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public FillStyle getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  // One bit per field, set when the field is present.
  private int presenceBits;
  private ColorType colorType_;
  public boolean hasColorType() {
    return (presenceBits & 0x00000001) == 0x00000001;
  }
  public ColorType getColorType() {
    return colorType_;
  }

  private RgbaColor color_;
  public boolean hasColor() {
    return (presenceBits & 0x00000002) == 0x00000002;
  }
  public RgbaColor getColor() {
    return color_;
  }

  // Holds either a String or a ByteString; converted lazily on access.
  private Object textureUrl_;
  public boolean hasTextureUrl() {
    return (presenceBits & 0x00000004) == 0x00000004;
  }
  /**
   * Returns the cached String if there is one. Otherwise it decodes the parsed bytes as UTF-8 and
   * stores the String in their place only when the bytes are valid UTF-8, so malformed input keeps
   * its exact bytes for re-serialization and is decoded again on each call.
   */
  public String getTextureUrl() {
    Object ref = textureUrl_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (com.google.protobuf.Internal.isValidUtf8(bs)) {
        textureUrl_ = s;
      }
      return s;
    }
  }
  /**
   * Used by serialization: a String value is encoded to UTF-8 once and the ByteString replaces it,
   * so later size and write calls reuse the same bytes.
   */
  private com.google.protobuf.ByteString
  getTextureUrlBytes() {
    Object ref = textureUrl_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      textureUrl_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Tri-state cache: -1 not yet checked, 0 missing a required value, 1 complete.
   */
  private byte memoizedIsInitialized = -1;
  public boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // colorType is required; color is optional but, when present, must itself have all four
    // channels set.
    if (!hasColorType()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (hasColor()) {
      if (!color_.isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Fills the size caches for this message and, through computeMessageSize, for the nested color
    // before any bytes are written.
    getSerializedSize();
    if (((presenceBits & 0x00000001) == 0x00000001)) {
      // Fields are written in field-number order and only when their presence bit is set.
      output.writeEnum(1, colorType_.getNumber());
    }
    if (((presenceBits & 0x00000002) == 0x00000002)) {
      output.writeMessage(2, getColor());
    }
    if (((presenceBits & 0x00000004) == 0x00000004)) {
      output.writeBytes(3, getTextureUrlBytes());
    }
  }

  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    // With only colorType COLOR set, the size is 2: one tag byte for field 1 as a varint plus one
    // byte for the number 1.
    size = 0;
    if (((presenceBits & 0x00000001) == 0x00000001)) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(1, colorType_.getNumber());
    }
    if (((presenceBits & 0x00000002) == 0x00000002)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, getColor());
    }
    if (((presenceBits & 0x00000004) == 0x00000004)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(3, getTextureUrlBytes());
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
  public static Builder newBuilder(FillStyle prototype) {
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
          FillStyle, Builder> implements
      FillStyleOrBuilder {
    private Builder() {}

    /**
     * Presence bits in the same layout as the message: 0x1 colorType, 0x2 color, 0x4 textureUrl.
     */
    private int bitField;

    private ColorType colorType_ = ColorType.COLOR;

    private RgbaColor color_ = RgbaColor.getDefaultInstance();

    private Object textureUrl_ = "";

    public Builder clear() {
      super.clear();
      colorType_ = ColorType.COLOR;
      bitField = (bitField & ~0x00000001);
      color_ = RgbaColor.getDefaultInstance();
      bitField = (bitField & ~0x00000002);
      textureUrl_ = "";
      bitField = (bitField & ~0x00000004);
      return this;
    }

    /**
     * Snapshots the current values through buildPartial and merges them into a fresh builder, so
     * only fields whose bit is set carry over.
     */
    public Builder clone() {
      return new Builder().mergeFrom(buildPartial());
    }

    public FillStyle getDefaultInstanceForType() {
      return FillStyle.getDefaultInstance();
    }

    public FillStyle build() {
      FillStyle result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Values are copied whether or not their bit is set. An unset field therefore keeps the
     * builder default (COLOR, the default color, the empty string) while its has method reports it
     * absent.
     */
    public FillStyle buildPartial() {
      FillStyle result = new FillStyle(this);
      int fromBits = bitField;
      int toBits = 0;
      if ((fromBits & 0x00000001) == 0x00000001) {
        toBits |= 0x00000001;
      }
      result.colorType_ = colorType_;
      if ((fromBits & 0x00000002) == 0x00000002) {
        toBits |= 0x00000002;
      }
      result.color_ = color_;
      if ((fromBits & 0x00000004) == 0x00000004) {
        toBits |= 0x00000004;
      }
      result.textureUrl_ = textureUrl_;
      result.presenceBits = toBits;
      return result;
    }

    /**
     * Each field set in other overwrites the builder value and sets its bit; the default instance
     * has no fields set and is skipped entirely.
     */
    public Builder mergeFrom(FillStyle other) {
      if (other != FillStyle.getDefaultInstance()) {
        if (other.hasColorType()) {
          ColorType value = other.getColorType();
          if (value == null) {
            throw new NullPointerException();
          }
          bitField |= 0x00000001;
          colorType_ = value;
        }
        if (other.hasColor()) {
          RgbaColor value = other.getColor();
          // When a non-default color is already set, the two colors combine channel by channel.
          // For example, a builder color with only red set, merged with one holding only green,
          // ends with both red and green set.
          if (((bitField & 0x00000002) == 0x00000002) && color_ != RgbaColor.getDefaultInstance()) {
            color_ = RgbaColor.newBuilder(color_).mergeFrom(value).buildPartial();
          } else {
            color_ = value;
          }
          bitField |= 0x00000002;
        }
        if (other.hasTextureUrl()) {
          String value = other.getTextureUrl();
          if (value == null) {
            throw new NullPointerException();
          }
          bitField |= 0x00000004;
          textureUrl_ = value;
        }
      }
      return this;
    }

    public boolean isInitialized() {
      return ((bitField & 0x00000001) == 0x00000001)
          && (((bitField & 0x00000002) != 0x00000002) || color_.isInitialized());
    }

    /**
     * Reads tags until tag 0 (end of input) or until parseUnknownField reports a group end. Each
     * tag is the field number times 8 plus the wire type: 8 is field 1 varint, 18 is field 2
     * length-delimited and 26 is field 3 length-delimited.
     */
    public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          case 8: {
            // Unknown enum numbers are skipped.
            ColorType value = ColorType.valueOf(input.readEnum());
            if (value != null) {
              bitField |= 0x00000001;
              colorType_ = value;
            }
            break;
          }
          case 18: {
            RgbaColor.Builder subBuilder = RgbaColor.newBuilder();
            // A repeated color field merges into the color already read instead of replacing it.
            if ((bitField & 0x00000002) == 0x00000002) {
              subBuilder.mergeFrom(color_);
            }
            input.readMessage(subBuilder, extensionRegistry);
            RgbaColor value = subBuilder.buildPartial();
            if (value == null) {
              throw new NullPointerException();
            }
            color_ = value;
            bitField |= 0x00000002;
            break;
          }
          case 26:
            bitField |= 0x00000004;
            // The raw bytes are kept and only decoded to a String when getTextureUrl is called.
            textureUrl_ = input.readBytes();
            break;
          default:
            // Other tags are skipped; false means an end-group tag, which ends this message.
            if (!parseUnknownField(input, extensionRegistry, tag)) {
              return this;
            }
            break;
        }
      }
    }
  }

  /**
   * Wire numbers are 1 and 2; valueOf returns null for any other number, which lets the parser
   * drop unknown values.
   */
  public enum ColorType implements Internal.EnumLite {
    COLOR(1),
    TEXTURE(2);

    private final int value;

    static {
      // The number-to-value map is created but not kept.
      new Internal.EnumLiteMap<ColorType>() {
        public ColorType findValueByNumber(int number) {
          return ColorType.valueOf(number);
        }
      };
    }

    public int getNumber() {
      return value;
    }

    public static ColorType valueOf(int number) {
      switch (number) {
        case 1:
          return COLOR;
        case 2:
          return TEXTURE;
        default:
          return null;
      }
    }

    ColorType(int value) {
      this.value = value;
    }
  }
}
