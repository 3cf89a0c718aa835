/*
 * Holds an immutable texture record (a name, pixel format, width, height, optional parameter
 * message and optional raw bytes) and converts it to and from the protocol buffer wire format. A
 * Builder collects field values and presence bits from another Texture through mergeFrom or from a
 * CodedInputStream, and buildResult copies them into a new Texture. Presence is tracked in one int
 * bitmask per object, bit 0x01 for name through 0x20 for data. The first four bits are required,
 * so build and parseFrom reject a result lacking any of them. The serialized size and the
 * initialization check are computed once and memoized on the message.
 */
package com.renvinor.style2;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.ObjectStreamException;

public final class Texture extends
    GeneratedMessageLite implements
    FillStyleOrBuilder {
  // Use Texture.newBuilder() to construct.

  @Override
  public final MessageLite getDefaultInstanceForType() {
    return defaultInstance;
  }

  @Override
  public final MessageLite.Builder newBuilderForType() { return newBuilder(); }

  /**
   * Copies only the fields whose presence bits are set; absent fields keep the new builder's
   * defaults.
   */
  @Override
  public final MessageLite.Builder toBuilder() { return newBuilder().mergeFrom(this); }

  @Override
  protected final Object writeReplace()
      throws ObjectStreamException {
    return super.writeReplace();
  }

  private Texture(Builder builder) {
    super(builder);
  }
  private Texture() {}

  /**
   * Shared empty instance set up in the static block at the end of the class. Its bitField is 0,
   * so every has method returns false and isInitialized returns false, and mergeFrom(Texture)
   * compares against it by identity.
   */
  private static final Texture defaultInstance;
  public static Texture getDefaultInstance() {
    return defaultInstance;
  }

  /**
   * Presence bits are 0x01 name, 0x02 format, 0x04 width, 0x08 height, 0x10 options and 0x20 data.
   * In this class they are assigned only in buildResult.
   */
  private int bitField;

  @Override
  public final boolean isInitialized() {
    // The memo uses -1 for not yet checked, 0 for a missing required field and 1 for complete.
    // Caching works because a built message's fields are not reassigned afterwards.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) return isInitialized == 1;

    if (!hasName()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasFormat()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasWidth()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasHeight()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Pixel formats with wire numbers 1 to 4. writeTo encodes the number for field 2, not the
   * ordinal.
   */
  public enum Format
      implements Internal.EnumLite {
    LUMINANCE8(1),
    RGB8(2),
    RGBA8(3),
    ETC1_RGB8(4),
    ;

    static {
      // Map from wire numbers to values; the instance itself is not retained.
      new Internal.EnumLiteMap<Format>() {
        public final Format findValueByNumber(int number) {
          return Format.valueOf(number);
        }
      };
    }

    /**
     * Maps a wire number back to a constant and returns null outside 1 to 4, so the parser can
     * drop unknown values. For example, valueOf(3) gives RGBA8 and valueOf(0) gives null.
     */
    public static Format valueOf(int value) {
      switch (value) {
        case 1: return LUMINANCE8;
        case 2: return RGB8;
        case 3: return RGBA8;
        case 4: return ETC1_RGB8;
        default: return null;
      }
    }

    public final int getNumber() { return value; }

    private final int value;

    private Format(int value) {
      this.value = value;
    }
  }

  // required string name = 1;
  public final boolean hasName() {
    return ((bitField & 0x00000001) == 0x00000001);
  }
  /**
   * Holds either a String or a ByteString. getName and getNameBytes each switch it to the form
   * they return, so repeated calls don't convert again.
   */
  private Object name;
  public final String getName() {
    Object ref = name;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // The bytes come straight from the wire. The decoded String is cached only when the bytes
      // are valid UTF-8, so malformed input keeps its original bytes for reserialization and is
      // decoded again on every call.
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (Internal.isValidUtf8(bs)) {
        name = s;
      }
      return s;
    }
  }
  /**
   * Used by both writeTo and getSerializedSize. Caching the encoded bytes means the size and the
   * written output come from the same ByteString.
   */
  private ByteString getNameBytes() {
    Object ref = name;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      name = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public final boolean hasFormat() {
    return ((bitField & 0x00000002) == 0x00000002);
  }
  private Format format;
  public final Format getFormat() {
    return format;
  }

  public final boolean hasWidth() {
    return ((bitField & 0x00000004) == 0x00000004);
  }
  private int width;
  public final int getWidth() {
    return width;
  }

  public final boolean hasHeight() {
    return ((bitField & 0x00000008) == 0x00000008);
  }
  private int height;
  public final int getHeight() {
    return height;
  }

  public final boolean hasOptions() {
    return ((bitField & 0x00000010) == 0x00000010);
  }
  private TextureParams options;
  public final TextureParams getOptions() {
    return options;
  }

  public final boolean hasData() {
    return ((bitField & 0x00000020) == 0x00000020);
  }
  private ByteString data;
  public final ByteString getData() {
    return data;
  }

  private byte memoizedIsInitialized = -1;
  public final void writeTo(CodedOutputStream output) throws IOException {
    // Fills memoizedSerializedSize before any bytes are written; the returned value itself isn't
    // needed here.
    getSerializedSize();
    // Fields go out in field-number order and only when their presence bit is set, so unset
    // optional fields add no bytes.
    if (((bitField & 0x00000001) == 0x00000001)) {
      output.writeBytes(1, getNameBytes());
    }
    if (((bitField & 0x00000002) == 0x00000002)) {
      output.writeEnum(2, format.getNumber());
    }
    if (((bitField & 0x00000004) == 0x00000004)) {
      output.writeInt32(3, width);
    }
    if (((bitField & 0x00000008) == 0x00000008)) {
      output.writeInt32(4, height);
    }
    if (((bitField & 0x00000010) == 0x00000010)) {
      output.writeMessage(5, options);
    }
    if (((bitField & 0x00000020) == 0x00000020)) {
      output.writeBytes(6, data);
    }
  }

  /**
   * -1 means not yet computed.
   */
  private int memoizedSerializedSize = -1;
  public final int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField & 0x00000001) == 0x00000001)) {
      size += CodedOutputStream
        .computeBytesSize(1, getNameBytes());
    }
    if (((bitField & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream
        .computeEnumSize(2, format.getNumber());
    }
    // Example: a width of 256 costs 3 bytes, one tag byte for field 3 plus a two-byte varint. A
    // negative width is sign-extended to a 10-byte varint, 11 bytes in all.
    if (((bitField & 0x00000004) == 0x00000004)) {
      size += CodedOutputStream
        .computeInt32Size(3, width);
    }
    if (((bitField & 0x00000008) == 0x00000008)) {
      size += CodedOutputStream
        .computeInt32Size(4, height);
    }
    if (((bitField & 0x00000010) == 0x00000010)) {
      size += CodedOutputStream
        .computeMessageSize(5, options);
    }
    if (((bitField & 0x00000020) == 0x00000020)) {
      size += CodedOutputStream
        .computeBytesSize(6, data);
    }
    memoizedSerializedSize = size;
    return size;
  }

  private static final long serialVersionUID = 0L;
  /**
   * A missing required field comes out as InvalidProtocolBufferException through buildParsed, not
   * as an unchecked exception.
   */
  public static Texture parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildParsed();
  }

  public static Builder newBuilder() { return new Builder(); }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        Texture, Builder> implements FillStyleOrBuilder {

    /**
     * Builder copies of the message fields start at the same defaults as the default instance.
     * bitField records which fields were merged or read.
     */
    private int bitField;
    private Object name = "";
    private Format format = Format.LUMINANCE8;
    private int width;
    private int height;
    private TextureParams options = TextureParams.getDefaultInstance();
    private ByteString data = ByteString.EMPTY;

    private Builder() {}

    private Texture buildParsed()
        throws InvalidProtocolBufferException {
      Texture result = buildResult();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
      }
      return result;
    }

    @Override
    public final MessageLite build() {
      Texture result = buildResult();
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
    public final Texture getDefaultInstanceForType() {
      return Texture.getDefaultInstance();
    }

    @Override
    public final Builder clone() {
      // Round-trips through a built message, so the copy gets the same values and presence bits.
      // buildResult always makes a new object, so the default-instance shortcut in mergeFrom
      // cannot trigger here.
      return new Builder().mergeFrom(buildResult());
    }

    /**
     * Restores each field to the default-instance value and clears its bit, so a cleared builder
     * builds a message whose content matches getDefaultInstance().
     */
    private Builder resetFields() {
      super.clear();
      name = "";
      bitField = (bitField & ~0x00000001);
      format = Format.LUMINANCE8;
      bitField = (bitField & ~0x00000002);
      width = 0;
      bitField = (bitField & ~0x00000004);
      height = 0;
      bitField = (bitField & ~0x00000008);
      options = TextureParams.getDefaultInstance();
      bitField = (bitField & ~0x00000010);
      data = ByteString.EMPTY;
      bitField = (bitField & ~0x00000020);
      return this;
    }

    /**
     * Checks only bits 0x01 to 0x08, because options and data are optional. Unlike the message's
     * check, this one is recomputed on each call since builder state can change.
     */
    public final boolean isInitialized() {
      return ((bitField & 0x00000001) == 0x00000001)
          && ((bitField & 0x00000002) == 0x00000002)
          && ((bitField & 0x00000004) == 0x00000004)
          && ((bitField & 0x00000008) == 0x00000008);
    }

    /**
     * Copies every value regardless of its bit, so unset fields carry the builder defaults, and
     * copies a presence bit only where it was set. Values are shared by reference, and required
     * fields are not checked here.
     */
    public final Texture buildResult() {
      Texture result = new Texture(this);
      int fromBitField = bitField;
      int toBitField = 0;
      if (((fromBitField & 0x00000001) == 0x00000001)) {
        toBitField |= 0x00000001;
      }
      result.name = name;
      if (((fromBitField & 0x00000002) == 0x00000002)) {
        toBitField |= 0x00000002;
      }
      result.format = format;
      if (((fromBitField & 0x00000004) == 0x00000004)) {
        toBitField |= 0x00000004;
      }
      result.width = width;
      if (((fromBitField & 0x00000008) == 0x00000008)) {
        toBitField |= 0x00000008;
      }
      result.height = height;
      if (((fromBitField & 0x00000010) == 0x00000010)) {
        toBitField |= 0x00000010;
      }
      result.options = options;
      if (((fromBitField & 0x00000020) == 0x00000020)) {
        toBitField |= 0x00000020;
      }
      result.data = data;
      result.bitField = toBitField;
      return result;
    }

    public final Builder mergeFrom(Texture other) {
      // Merging the shared empty instance would change nothing, so the method returns at once.
      if (other == getDefaultInstance()) return this;
      // Name, format, width, height and data from other overwrite the builder's value and set its
      // bit. Fields that other lacks are left as they are.
      if (other.hasName()) {
        String value = other.getName();
        if (value == null) {
          throw new NullPointerException();
        }
        bitField |= 0x00000001;
        name = value;
      }
      if (other.hasFormat()) {
        Format value = other.getFormat();
        if (value == null) {
          throw new NullPointerException();
        }
        bitField |= 0x00000002;
        format = value;
      }
      if (other.hasWidth()) {
        bitField |= 0x00000004;
        width = other.getWidth();
      }
      if (other.hasHeight()) {
        bitField |= 0x00000008;
        height = other.getHeight();
      }
      if (other.hasOptions()) {
        TextureParams value = other.getOptions();
        // options is merged field by field only when the builder already holds a non-default one
        // that is marked present; otherwise other's message is taken as is.
        if (((bitField & 0x00000010) == 0x00000010) &&
            options != TextureParams.getDefaultInstance()) {
          options =
            TextureParams.newBuilder(options).mergeFrom(value).buildResult();
        } else {
          options = value;
        }
        bitField |= 0x00000010;
      }
      if (other.hasData()) {
        ByteString value = other.getData();
        if (value == null) {
          throw new NullPointerException();
        }
        bitField |= 0x00000020;
        data = value;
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
      // Reads tags until readTag returns 0 at end of input, or until parseUnknownField returns
      // false. A tag is the field number times 8 plus the wire type: 10 is field 1
      // length-delimited, 16 is field 2 varint, 24 and 32 are fields 3 and 4 varint, and 42 and 50
      // are fields 5 and 6 length-delimited.
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // Unlisted tags reach this branch, including known fields sent with an unexpected wire
            // type, such as tag 8 for field 1.
            if (!parseUnknownField(input, extensionRegistry, tag)) return this;
            break;
          }
          case 10: {
            bitField |= 0x00000001;
            // Keeps the raw bytes; UTF-8 decoding is deferred to getName.
            name = input.readBytes();
            break;
          }
          case 16: {
            // An unrecognized number leaves format and its bit untouched. For example, a value of
            // 7 is skipped, and if no valid format follows, buildParsed rejects the message for
            // lacking field 2.
            final Format value = Format.valueOf(input.readEnum());
            if (value == null) break; // Invalid enum value.
            bitField |= 0x00000002;
            format = value;
            break;
          }
          case 24: {
            bitField |= 0x00000004;
            width = input.readInt32();
            break;
          }
          case 32: {
            bitField |= 0x00000008;
            height = input.readInt32();
            break;
          }
          case 42: {
            TextureParams.Builder subBuilder = TextureParams.newBuilder();
            // A repeated field 5 merges into the options already read instead of replacing them.
            if (((bitField & 0x00000010) == 0x00000010)) {
              subBuilder.mergeFrom(options);
            }
            input.readMessage(subBuilder, extensionRegistry);
            TextureParams value = subBuilder.buildResult();
            if (value == null) {
              throw new NullPointerException();
            }
            options = value;
            bitField |= 0x00000010;
            break;
          }
          case 50: {
            bitField |= 0x00000020;
            // A later occurrence of field 6, like a later field 1, replaces the earlier bytes.
            data = input.readBytes();
            break;
          }
        }
      }
    }
  }

  static {
    // Fills the shared empty instance through direct private field writes and leaves bitField at
    // 0, so it reports every field absent.
    defaultInstance = new Texture();
    defaultInstance.name = "";
    defaultInstance.format = Format.LUMINANCE8;
    defaultInstance.width = 0;
    defaultInstance.height = 0;
    defaultInstance.options = TextureParams.getDefaultInstance();
    defaultInstance.data = ByteString.EMPTY;
  }
}
