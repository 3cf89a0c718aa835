/*
 * Defines a protocol-buffer lite message with a required name and a repeated list of MaterialStyle
 * items, plus its Builder. The Builder merges fields from another message or decodes them from
 * wire tags 10 (field 1) and 18 (field 2). buildMessage passes the builder's references to a new
 * message and freezes the item list, so the next builder edit copies it. Serialization writes the
 * name, then each item, and the computed size and the initialization result are cached in fields
 * that start at -1.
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

public final class PlacemarkGroup extends
    GeneratedMessageLite implements
    PlacemarkOrBuilder {
  private static final long serialVersionUID = 0L;

  private PlacemarkGroup(Builder builder) {
    super(builder);
  }
  private PlacemarkGroup() {}

  /**
   * Shared empty message that builders start from and that mergePlacemarkGroup skips by identity;
   * the static block gives it an empty name and list instead of nulls.
   */
  private static final PlacemarkGroup DEFAULT_INSTANCE = new PlacemarkGroup();
  static {
    DEFAULT_INSTANCE.name_ = "";
    DEFAULT_INSTANCE.items_ = Collections.emptyList();
  }

  public static PlacemarkGroup getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public PlacemarkGroup getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public Builder newBuilderForType() {
    return Builder.create();
  }

  @Override
  public Builder toBuilder() {
    return Builder.create().mergePlacemarkGroup(this);
  }

  /**
   * Only bit 0x1 is used here, marking that a name was set; an empty item list means no items.
   */
  private int bitField;
  // Holds either a String or a ByteString; converted lazily on access.
  private java.lang.Object name_;
  private List<MaterialStyle> items_;
  /**
   * -1 means not yet computed; isInitialized then stores 0 or 1.
   */
  private byte memoizedIsInitialized = -1;
  private int memoizedSerializedSize = -1;

  public boolean hasName() {
    return ((bitField & 0x00000001) == 0x00000001);
  }

  /**
   * Decodes wire bytes on demand and caches the String only when the bytes are valid UTF-8, so
   * invalid bytes are kept for output.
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
   * Encodes a String name once and caches the ByteString for sizing and writing.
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

  public List<MaterialStyle> getItemsList() {
    return items_;
  }

  // The name is required; every item must be initialized.
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) {
      return isInitialized == 1;
    }
    // The first failure caches 0 for later calls.
    if (!hasName()) {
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
    // Fills the cached sizes of this message and its items before writing, so each length prefix
    // is computed once.
    getSerializedSize();
    if ((bitField & 0x00000001) == 0x00000001) {
      output.writeBytes(1, getNameBytes());
    }
    for (int i = 0; i < items_.size(); i++) {
      output.writeMessage(2, items_.get(i));
    }
  }

  @Override
  public final int getSerializedSize() {
    // For example, a name "ab" with no items costs 1 tag byte, 1 length byte and 2 data bytes,
    // which gives 4.
    int size = memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    size = 0;
    if ((bitField & 0x00000001) == 0x00000001) {
      size += CodedOutputStream.computeBytesSize(1, getNameBytes());
    }
    for (int i = 0; i < items_.size(); i++) {
      size += CodedOutputStream.computeMessageSize(2, items_.get(i));
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  protected final Object writeReplace() throws ObjectStreamException {
    return super.writeReplace();
  }

  /**
   * Yields an empty builder, because merging the default instance returns at once.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<PlacemarkGroup, Builder>
      implements
      PlacemarkOrBuilder {
    /**
     * Bit 0x1 mirrors the name presence bit; 0x2 instead marks items_ as a private ArrayList this
     * builder may change in place.
     */
    private int bitField;
    private Object name_ = "";
    private List<MaterialStyle> items_ = Collections.emptyList();

    private Builder() {}

    private static Builder create() {
      return new Builder();
    }

    @Override
    public final PlacemarkGroup build() {
      PlacemarkGroup result = buildMessage();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public final PlacemarkGroup buildPartial() {
      return buildMessage();
    }

    @Override
    public final Builder clear() {
      return clearFields();
    }

    @Override
    public final Builder clone() {
      return new Builder().mergePlacemarkGroup(buildMessage());
    }

    @Override
    public final PlacemarkGroup getDefaultInstanceForType() {
      return PlacemarkGroup.getDefaultInstance();
    }

    @Override
    public final Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return mergeFromStream(input, extensionRegistry);
    }

    @Override
    public final Builder mergeFrom(PlacemarkGroup other) {
      return mergePlacemarkGroup(other);
    }

    private Builder clearFields() {
      super.clear();
      name_ = "";
      bitField &= ~0x00000001;
      items_ = Collections.emptyList();
      bitField &= ~0x00000002;
      return this;
    }

    /**
     * Only the name bit passes to the result; 0x2 is cleared once items_ is wrapped as
     * unmodifiable, so the message and builder share one list until ensureItemsIsMutable copies
     * it.
     */
    public final PlacemarkGroup buildMessage() {
      PlacemarkGroup result = new PlacemarkGroup(this);
      int toBitField = 0;
      if ((bitField & 0x00000001) == 0x00000001) {
        toBitField |= 0x00000001;
      }
      result.name_ = name_;
      if ((bitField & 0x00000002) == 0x00000002) {
        items_ = Collections.unmodifiableList(items_);
        bitField &= ~0x00000002;
      }
      result.items_ = items_;
      result.bitField = toBitField;
      return result;
    }

    /**
     * A set name from other overwrites this one and other's items are appended after the current
     * ones.
     */
    public final Builder mergePlacemarkGroup(PlacemarkGroup other) {
      if (other == PlacemarkGroup.getDefaultInstance()) {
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
      if (!other.items_.isEmpty()) {
        // Takes other's list without copying and clears 0x2, so a later add copies it instead of
        // changing other.
        if (items_.isEmpty()) {
          items_ = other.items_;
          bitField &= ~0x00000002;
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
      for (int i = 0; i < items_.size(); i++) {
        if (!items_.get(i).isInitialized()) {
          return false;
        }
      }
      return true;
    }

    private Builder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Tag 10 is field 1 and 18 is field 2, both length-delimited; tag 0 ends the input.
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
            MaterialStyle.MaterialStyleBuilder subBuilder = MaterialStyle.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            MaterialStyle value = subBuilder.buildMessage();
            if (value == null) {
              throw new NullPointerException();
            }
            // The list may still be shared with a built message, so it is copied before the add.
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
     * Copy-on-write guard that runs before each in-place change to items_, so a list shared with a
     * message or another builder is not altered.
     */
    private void ensureItemsIsMutable() {
      if ((bitField & 0x00000002) != 0x00000002) {
        items_ = new ArrayList<>(items_);
        bitField |= 0x00000002;
      }
    }
  }
}
