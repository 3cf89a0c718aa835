/*
 * Holds an immutable message with an optional string name (field 1), an optional Attributes2
 * sub-message (field 2) and a repeated PlacemarkGroup list (field 4), built and parsed by its
 * nested Builder. The name is stored as either a String or a ByteString, and each getter converts
 * on demand and caches its own form back into name_. Bits 0 and 1 track presence of name and
 * attributes in both the Builder and the message, and the Builder's bit 2 marks its list as a
 * private mutable copy. The encoded size and the initialization result are memoized.
 */
package com.renvinor.style2;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

import java.io.IOException;
import java.io.ObjectStreamException;

/**
 * Instances come only from the Builder or the static block. Document's parser builds its field-1
 * entries through Feature.newBuilder and buildMessage.
 */
public final class Feature extends GeneratedMessageLite
    implements FillStyleOrBuilder {
  private Feature() {

  }

  private Feature(Builder builder) {
    super(builder);
  }

  /**
   * Shared empty instance that Builder.mergeFrom compares against by identity.
   */
  private static final Feature defaultInstance;
  static {
    defaultInstance = new Feature();
    defaultInstance.name_ = "";
    defaultInstance.attributes_ = Attributes2.getDefaultInstance();
    defaultInstance.properties = java.util.Collections.emptyList();
  }

  public static Feature getDefaultInstance() {
    return defaultInstance;
  }

  public Feature getDefaultInstanceForType() {
    return defaultInstance;
  }

  // optional string name = 1;
    public boolean hasName() { return ((bit0 & 0x00000001) == 0x00000001); }
    // holds either a String or the raw ByteString read from the wire
    private java.lang.Object name_;
    /**
     * Parsed names arrive as ByteString. The decoded String is cached only when the bytes are
     * valid UTF-8, so invalid bytes keep their raw form and are decoded again on each call.
     */
    public java.lang.String getName() {
      java.lang.Object ref = name_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (Internal.isValidUtf8(bs)) {
          name_ = s;
        }
        return s;
      }
    }
    /**
     * Caches the encoded bytes in name_, so getName and this method replace each other's cached
     * form when called in turn.
     */
    private com.google.protobuf.ByteString getNameBytes() {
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

  // optional Attributes2 attributes = 2;
  public boolean hasAttributes() { return ((bit0 & 0x00000002) == 0x00000002); }
  private Attributes2 attributes_;
  public Attributes2 getAttributes() { return attributes_; }
  
  // repeated PlacemarkGroup properties = 4;
  private java.util.List<PlacemarkGroup> properties;
  public java.util.List<PlacemarkGroup> getPropertiesList() {
    return properties;
  }

  /**
   * -1 means unknown, 0 means false and 1 means true. The name has no initialization rule, so only
   * attributes and properties are checked.
   */
  private byte memoizedIsInitialized = -1;
  public boolean isInitialized() {
    byte initialized = memoizedIsInitialized;
    if (initialized != -1) return initialized == 1;

    if (hasAttributes()) {
      if (!getAttributes().isInitialized()) {
    	  memoizedIsInitialized = 0;
        return false;
      }
    }
    for (int i = 0; i < properties.size(); i++) {
        if (!properties.get(i).isInitialized()) {
      	  memoizedIsInitialized = 0;
          return false;
        }
      }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
 public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Computes and memoizes nested sizes before writing, because writeMessage needs those lengths
    // for its prefixes.
    getSerializedSize();
    if (((bit0 & 0x00000001) == 0x00000001)) {
      // Writes the byte form, so a name read from the wire goes out byte-for-byte without being
      // re-encoded.
      output.writeBytes(1, getNameBytes());
    }
    if (((bit0 & 0x00000002) == 0x00000002)) {
      output.writeMessage(2, attributes_);
    }
    for (int i = 0; i < properties.size(); i++) {
        output.writeMessage(4, properties.get(i));
      }
  }

  private int memoizedSerializedSize = -1;
  @Override
 public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    // For example, a name "ab" adds 1 (tag 10) + 1 (length 2) + 2 = 4 bytes.
    if (((bit0 & 0x00000001) == 0x00000001)) {
      size += CodedOutputStream
        .computeBytesSize(1, getNameBytes());
    }
    if (((bit0 & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream
          .computeMessageSize(2, attributes_);
    }
    for (int i = 0; i < properties.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(4, properties.get(i));
      }

    memoizedSerializedSize = size;
    return size;
  }

  private static final long serialVersionUID = 0L;

  @Override
  protected final Object writeReplace() throws ObjectStreamException {
    return super.writeReplace();
  }


  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Public, unlike Document.newBuilder, because Document's Builder creates Feature builders while
   * parsing.
   */
  public static Builder newBuilder() { return new Builder(); }
  public Builder toBuilder() { return newBuilder().mergeFrom(this); }
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        Feature, Builder>
      implements FillStyleOrBuilder {
    private Builder() {}

    // bit 0: name set, bit 1: attributes set, bit 2: properties is a mutable copy
    private int bit0;

    // optional string name = 1;
    private java.lang.Object name_ = "";

    // optional Attributes2 attributes = 2;
    private Attributes2 attributes_ = Attributes2.getDefaultInstance();
    
    // repeated PlacemarkGroup properties = 4;
    private java.util.List<PlacemarkGroup> properties = java.util.Collections.emptyList();
    /**
     * Copy-on-write guard. The list may be the shared empty list or one adopted from a message in
     * mergeFrom.
     */
    private void ensurePropertiesIsMutable() {
        if (!((bit0 & 0x00000004) == 0x00000004)) {
            properties = new java.util.ArrayList<PlacemarkGroup>(properties);
          bit0 |= 0x00000004;
         }
    }

    
    @Override
    public Builder clear() {
      // Each field is reset to its default together with its bit.
      super.clear();
      name_ = "";
      bit0 = (bit0 & ~0x00000001);
      attributes_ = Attributes2.getDefaultInstance();
      bit0 = (bit0 & ~0x00000002);
      properties = java.util.Collections.emptyList();
      bit0 = (bit0 & ~0x00000004);
      return this;
    }
    @Override
    public Builder clone() {
      // buildMessage freezes the properties list, so this Builder and the clone share it until one
      // of them writes.
      return new Builder().mergeFrom(buildMessage());
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.CodedInputStream input,
                             com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                             throws IOException {
      return parseFromStream(input, extensionRegistry);
    }

    @Override
    public Feature getDefaultInstanceForType() {
      return Feature.getDefaultInstance();
    }

    @Override
    public Feature buildPartial() {
      return buildMessage();
    }
    @Override
    public Feature build() {
      Feature result = buildMessage();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }


    /**
     * Bits 0 and 1 keep their positions in the message, but bit 2 is not carried. For example,
     * builder bits 0b111 give message bits 0b011 and leave builder bits 0b011.
     */
    public Feature  buildMessage() {
      Feature result = new Feature(this);
      int from_bitField0_ = bit0;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
        to_bitField0_ |= 0x00000001;
      }
      // Assigned even when unset; the value is then "" or the last value cleared to, and hasName
      // reports false.
      result.name_ = name_;
      if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.attributes_ = attributes_;
      if (((bit0 & 0x00000004) == 0x00000004)) {
          properties = java.util.Collections.unmodifiableList(properties);
          bit0 = (bit0 & ~0x00000004);
        }
        result.properties = properties;
      result.bit0 = to_bitField0_;
   
    return result;
    }

    private Builder parseFromStream(com.google.protobuf.CodedInputStream input,
                                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                                    throws IOException {
      while (true) {
        // readTag returns 0 at end of input, ending the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
		        // When parseUnknownField returns false, parsing stops and the Builder is returned
		        // as it is.
		        if (!parseUnknownField(input, extensionRegistry, tag)) {
		          return this;
		        }
            break;
          }
          // Keeps the raw bytes without a UTF-8 check, leaving decoding to getName. A later
          // occurrence replaces an earlier one.
          case 10: {
            bit0 |= 0x00000001;
            name_ = input.readBytes();
            break;
          }
          // When attributes are already set, a repeated field 2 merges into them.
          case 18: {
            Attributes2.Builder subBuilder = Attributes2.newBuilder();
            if (((bit0 & 0x00000002) == 0x00000002)) {
            	subBuilder.mergeFrom(attributes_);
            }
            input.readMessage(subBuilder, extensionRegistry);
            Attributes2 value = subBuilder.buildMessage();
            if (value == null) {
              throw new NullPointerException();
            }
            attributes_ = value;
            bit0 |= 0x00000002;
            break;
          }
          // Tag 34 is field 4, length-delimited. Each occurrence appends one element.
          case 34: {
              PlacemarkGroup.Builder subBuilder = PlacemarkGroup.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              PlacemarkGroup value = subBuilder.buildMessage();
              if (value == null) {
                throw new NullPointerException();
              }
              ensurePropertiesIsMutable();
              properties.add(value);
              break;
            }
        }
      }
    }

    /**
     * Scalars and attributes from the other message override or merge into this Builder. The name
     * is copied in its decoded String form through getName.
     */
    public Builder mergeFrom(Feature other) {
      if (other == Feature.getDefaultInstance()) return this;
      if(other.hasName()) {
        java.lang.String value = other.getName();
        if (value == null) {
          throw new NullPointerException();
        }
        bit0 |= 0x00000001;
        name_ = value;
      }
      // A nested merge happens only when non-default attributes are already set. Otherwise the
      // other message's instance is taken by reference.
      if (other.hasAttributes()) {
          if (((bit0 & 0x00000002) == 0x00000002)
                  && attributes_ != Attributes2.getDefaultInstance()) {
                attributes_ = Attributes2.newBuilder(attributes_).mergeFrom(other.getAttributes()).buildMessage();
              } else {
                attributes_ = other.getAttributes();
              }
          bit0 |= 0x00000002;
        }
      // An empty local list adopts the other list by reference and clears bit 2, so a later add
      // copies it first.
      if(!other.properties.isEmpty()) {
          if(properties.isEmpty()) {
            properties = other.properties;
            bit0 = (bit0 & ~0x00000004);
          } else {
            ensurePropertiesIsMutable();
            properties.addAll(other.properties);
          }
        }
      
      return this;
    }

    /**
     * Recomputed on every call, because the Builder stays mutable.
     */
    public final boolean isInitialized() {
	      if (((bit0 & 0x00000002) == 0x00000002)) {
	        if (!attributes_.isInitialized()) {
	          return false;
	        }
	      }
	      for (int i = 0; i < properties.size(); i++) {
	          if (!properties.get(i).isInitialized()) {
	            return false;
	          }
	        }
	      return true;
    }

  }

  // bit 0: name set, bit 1: attributes set
  private int bit0;
}
