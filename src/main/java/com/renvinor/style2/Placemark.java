/*
 * Defines a protocol-buffer lite message with a required name, an optional Geometry2 detail and a
 * repeated list of GeometryData items, plus its Builder. The Builder fills fields in two ways:
 * mergePlacemark copies them from another message, and mergeFromStream decodes wire tags 10, 18
 * and 26, which are fields 1, 2 and 3. buildMessage hands the builder's field references to a new
 * message and freezes the item list, so later builder edits copy that list first. writeTo and
 * getSerializedSize walk the fields in field-number order, and both the size and the
 * initialization check are cached in fields that start at -1.
 */
package com.renvinor.style2;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Placemark extends
    GeneratedMessageLite implements
    PlacemarkOrBuilder {
  private static final long serialVersionUID = 0L;

  private Placemark(Builder builder) {
    super(builder);
  }
  private Placemark() {}

  /**
   * Shared empty message that builders start from and that mergePlacemark skips by identity; the
   * static block fills its fields so its getters return empty values, not null.
   */
  private static final Placemark DEFAULT_INSTANCE = new Placemark();
  static {
    DEFAULT_INSTANCE.name_ = "";
    DEFAULT_INSTANCE.detail_ = Geometry2.getDefaultInstance();
    DEFAULT_INSTANCE.items_ = Collections.emptyList();
  }

  public static Placemark getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public Placemark getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public Builder newBuilderForType() {
    return Builder.create();
  }

  @Override
  public Builder toBuilder() {
    return Builder.create().mergePlacemark(this);
  }

  /**
   * Bit 0x1 records that name was set and 0x2 that detail was set; items have no presence bit
   * because an empty list means absent.
   */
  private int bitField;
  // Holds either a String or a ByteString; converted lazily on access.
  private java.lang.Object name_;
  private Geometry2 detail_;
  private List<GeometryData> items_;
  /**
   * -1 means not yet computed; isInitialized then stores 0 for false or 1 for true.
   */
  private byte memoizedIsInitialized = -1;
  private int memoizedSerializedSize = -1;

  public boolean hasName() {
    return ((bitField & 0x00000001) == 0x00000001);
  }

  /**
   * Decodes a ByteString read from the wire and caches the String only when the bytes are valid
   * UTF-8, so invalid input is decoded again on each call and the original bytes are kept for
   * writing.
   */
  public java.lang.String getName() {
    java.lang.Object ref = name_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (com.google.protobuf.Internal.isValidUtf8(bs)) {
              name_ = s;
      }
      return s;
    }
  }

  /**
   * Inverse of getName: encodes a String once and keeps the ByteString, so getSerializedSize and
   * writeTo reuse one encoding.
   */
  private com.google.protobuf.ByteString
      getNameBytes() {
    java.lang.Object ref = name_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      name_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public boolean hasDetail() {
    return ((bitField & 0x00000002) == 0x00000002);
  }

  public Geometry2 getDetail() {
    return detail_;
  }

  public List<GeometryData> getItemsList() {
    return items_;
  }

  // The name is required; detail and items must be initialized when present.
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) {
      return isInitialized == 1;
    }
    // The first failing check caches 0, so later calls return at once.
    if (!hasName()) {
      memoizedIsInitialized = 0;
      return false;
    }
    // An unset detail still holds the Geometry2 default instance, so it is checked only when its
    // presence bit is set.
    if (hasDetail() && !detail_.isInitialized()) {
      memoizedIsInitialized = 0;
      return false;
    }
    for (int i = 0; i < items_.size(); i++) {
      if (!items_.get(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public final void writeTo(CodedOutputStream output) throws IOException {
    // Fills the cached sizes of this message and, through computeMessageSize, of its sub-messages
    // before any bytes are written, so length prefixes are not computed twice.
    getSerializedSize();
    if ((bitField & 0x00000001) == 0x00000001) {
      output.writeBytes(1, getNameBytes());
    }
    if ((bitField & 0x00000002) == 0x00000002) {
      output.writeMessage(2, detail_);
    }
    for (int i = 0; i < items_.size(); i++) {
      output.writeMessage(3, items_.get(i));
    }
  }

  @Override
  public final int getSerializedSize() {
    // For example, a message with only the name "ab" costs 1 tag byte, 1 length byte and 2 data
    // bytes, which gives 4.
    int size = memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    size = 0;
    if ((bitField & 0x00000001) == 0x00000001) {
      size += CodedOutputStream.computeBytesSize(1, getNameBytes());
    }
    if ((bitField & 0x00000002) == 0x00000002) {
      size += CodedOutputStream.computeMessageSize(2, detail_);
    }
    for (int i = 0; i < items_.size(); i++) {
      size += CodedOutputStream.computeMessageSize(3, items_.get(i));
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  protected final Object writeReplace() throws ObjectStreamException {
    return super.writeReplace();
  }

  /**
   * mergePlacemark returns at once for the default instance, so this yields an empty builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<Placemark, Builder>
      implements
      PlacemarkOrBuilder {
    /**
     * Bits 0x1 and 0x2 mirror the message's presence bits; 0x4 instead marks items_ as a private
     * ArrayList that this builder may change in place.
     */
    private int bitField;
    private Object name_ = "";
    private Geometry2 detail_ = Geometry2.getDefaultInstance();
    private List<GeometryData> items_ = Collections.emptyList();

    private Builder() {}

    private static Builder create() {
      return new Builder();
    }

    @Override
    public final Placemark build() {
      Placemark result = buildMessage();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public final Placemark buildPartial() {
      return buildMessage();
    }

    @Override
    public final Builder clear() {
      return clearFields();
    }

    @Override
    public final Builder clone() {
      // Goes through buildMessage, which also freezes this builder's item list, so both builders
      // share the list until one of them copies it on write.
      return new Builder().mergePlacemark(buildMessage());
    }

    @Override
    public final Placemark getDefaultInstanceForType() {
      return Placemark.getDefaultInstance();
    }

    @Override
    public final Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return mergeFromStream(input, extensionRegistry);
    }

    @Override
    public final Builder mergeFrom(Placemark other) {
      return mergePlacemark(other);
    }

    private Builder clearFields() {
      super.clear();
      name_ = "";
      bitField &= ~0x00000001;
      detail_ = Geometry2.getDefaultInstance();
      bitField &= ~0x00000002;
      items_ = Collections.emptyList();
      bitField &= ~0x00000004;
      return this;
    }

    /**
     * Only presence bits 0x1 and 0x2 pass to the result; 0x4 is cleared after items_ is wrapped as
     * unmodifiable, so the message and this builder share one list until ensureItemsIsMutable
     * copies it.
     */
    public final Placemark buildMessage() {
      Placemark result = new Placemark(this);
      int fromBitField = bitField;
      int toBitField = 0;
      if ((fromBitField & 0x00000001) == 0x00000001) {
        toBitField |= 0x00000001;
      }
      result.name_ = name_;
      if ((fromBitField & 0x00000002) == 0x00000002) {
        toBitField |= 0x00000002;
      }
      result.detail_ = detail_;
      if ((bitField & 0x00000004) == 0x00000004) {
        items_ = Collections.unmodifiableList(items_);
        bitField &= ~0x00000004;
      }
      result.items_ = items_;
      result.bitField = toBitField;
      return result;
    }

    /**
     * A set name from other overwrites this one, a set detail is merged into an already set
     * non-default detail, and items are appended.
     */
    public final Builder mergePlacemark(Placemark other) {
      if (other == Placemark.getDefaultInstance()) {
        return this;
      }
      if (other.hasName()) {
        String value = other.getName();
        if (value == null) {
          throw new NullPointerException();
        }
        bitField |= 0x00000001;
        name_ = value;
      }
      if (other.hasDetail()) {
        Geometry2 value = other.getDetail();
        if ((bitField & 0x00000002) == 0x00000002
            && detail_ != Geometry2.getDefaultInstance()) {
          detail_ = Geometry2.newBuilder(detail_).mergeGeometry2(value).buildMessage();
        } else {
          detail_ = value;
        }
        bitField |= 0x00000002;
      }
      if (!other.items_.isEmpty()) {
        // Takes other's list without copying and clears 0x4, so the next add copies it instead of
        // changing other.
        if (items_.isEmpty()) {
          items_ = other.items_;
          bitField &= ~0x00000004;
        } else {
          ensureItemsIsMutable();
          items_.addAll(other.items_);
        }
      }
      return this;
    }

    @Override
    public final boolean isInitialized() {
      if ((bitField & 0x00000001) != 0x00000001) {
        return false;
      }
      if ((bitField & 0x00000002) == 0x00000002 && !detail_.isInitialized()) {
        return false;
      }
      for (int i = 0; i < items_.size(); i++) {
        if (!items_.get(i).isInitialized()) {
          return false;
        }
      }
      return true;
    }

    private Builder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A tag is the field number shifted left by 3 plus wire type 2 for length-delimited data: 10
      // is field 1, 18 is field 2 and 26 is field 3; tag 0 ends the input.
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          case 10:
            bitField |= 0x00000001;
            // Keeps the raw bytes; getName decodes them when first read.
            name_ = input.readBytes();
            break;
          case 18: {
            Geometry2.Builder subBuilder = Geometry2.newBuilder();
            // A repeated field 2 on the wire merges into the detail already read instead of
            // replacing it.
            if ((bitField & 0x00000002) == 0x00000002) {
              subBuilder.mergeGeometry2(detail_);
            }
            input.readMessage(subBuilder, extensionRegistry);
            Geometry2 value = subBuilder.buildMessage();
            if (value == null) {
              throw new NullPointerException();
            }
            detail_ = value;
            bitField |= 0x00000002;
            break;
          }
          case 26: {
            GeometryData.Builder subBuilder = GeometryData.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            GeometryData value = subBuilder.buildResult();
            if (value == null) {
              throw new NullPointerException();
            }
            // A parsed item can land in a list shared with a built message, so the list is copied
            // first.
            ensureItemsIsMutable();
            items_.add(value);
            break;
          }
          default:
            // Unknown fields are skipped; a false return means an end-group tag closed this
            // message.
            if (!parseUnknownField(input, extensionRegistry, tag)) {
              return this;
            }
            break;
        }
      }
    }

    /**
     * Copy-on-write guard that runs before any in-place change to items_, so a list shared with a
     * message or another builder is not altered.
     */
    private void ensureItemsIsMutable() {
      if ((bitField & 0x00000004) != 0x00000004) {
        items_ = new ArrayList<>(items_);
        bitField |= 0x00000004;
      }
    }
  }
}
