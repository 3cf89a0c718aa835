/*
 * Holds an immutable protocol-buffer-lite message with three repeated sub-message lists (fields 1
 * to 3) and one optional sub-message (field 4), and a nested Builder that either parses wire input
 * or merges other instances and then freezes its state into a new message. Data goes from
 * parseFrom or mergeFrom into the Builder's lists. These are copied into ArrayLists only on the
 * first write and are wrapped unmodifiable when buildMessage hands them to the message. The
 * message memoizes its initialization check and its encoded size. The Builder and the message each
 * keep their own bit field, and the two use different bit layouts.
 */
package com.renvinor.style2;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.ObjectStreamException;

/**
 * Message instances are only created by the Builder or the static block, so after buildMessage
 * returns, no code shown here changes their fields.
 */
public final class Document extends
    GeneratedMessageLite implements FillStyleOrBuilder {
  private Document() {

  }

  private Document(Builder builder) {
    super(builder);
  }

  /**
   * Shared empty instance. Builder.mergeFrom compares against it by identity to skip merging
   * entirely.
   */
  private static final Document defaultInstance;

  static {
    // Every field is filled with an empty list or a default sub-message, so the getters on the
    // default instance do not return null.
    defaultInstance = new Document();
    defaultInstance.layers = java.util.Collections.emptyList();
    defaultInstance.lines = java.util.Collections.emptyList();
    defaultInstance.labels = java.util.Collections.emptyList();
    defaultInstance.style_ = Geometry2.getDefaultInstance();
  }

  public static Document getDefaultInstance() {
    return defaultInstance;
  }

  public Document getDefaultInstanceForType() {
    return defaultInstance;
  }

  // repeated Feature layers = 1;
  private java.util.List<Feature> layers;
  public java.util.List<Feature> getLayersList() {
    return layers;
  }
  // repeated Placemark lines = 2;
  private java.util.List<Placemark> lines;
  public java.util.List<Placemark> getLinesList() {
    return lines;
  }

  // repeated Texture labels = 3;
  private java.util.List<Texture> labels;
  public java.util.List<Texture> getLabelsList() {
    return labels;
  }

  // optional Geometry2 style = 4;
  public boolean hasStyle() { return ((bit0 & 0x00000001) == 0x00000001); }
  /**
   * Holds the default Geometry2 when unset. hasStyle reads bit 0 of the message's bit0, which
   * buildMessage sets from the Builder's bit 3.
   */
  private Geometry2 style_;
  public Geometry2 getStyle() { return style_; }

  /**
   * -1 means not yet computed, 0 means false and 1 means true. Caching is sound because a built
   * message's fields do not change afterwards.
   */
  private byte memoizedIsInitialized = -1;
  public boolean isInitialized() {
    byte initialized = memoizedIsInitialized;
    if (initialized != -1) return initialized == 1;

    // Each nested element is checked in order. The first uninitialized one caches 0 and ends the
    // scan.
    for (int i = 0; i < layers.size(); i++) {
      if (!layers.get(i).isInitialized()) {
    	  memoizedIsInitialized = 0;
        return false;
      }
    }
    for (int i = 0; i < lines.size(); i++) {
        if (!lines.get(i).isInitialized()) {
      	  memoizedIsInitialized = 0;
          return false;
        }
      }
    for (int i = 0; i < labels.size(); i++) {
        if (!labels.get(i).isInitialized()) {
      	  memoizedIsInitialized = 0;
            return false;
          }
      }
    // Style is validated only when present, so an unset style never makes the message
    // uninitialized.
    if (hasStyle()) {
      if (!getStyle().isInitialized()) {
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
    // Called for its side effect: it computes and memoizes the sizes of this message and its
    // nested messages, which writeMessage needs for the length prefixes it writes.
    getSerializedSize();
    // Fields are written in ascending field-number order. Each repeated element gets its own tag
    // and length.
    for (int i = 0; i < layers.size(); i++) {
      output.writeMessage(1, layers.get(i));
    }
    for (int i = 0; i < lines.size(); i++) {
        output.writeMessage(2, lines.get(i));
      }
    for (int i = 0; i < labels.size(); i++) {
        output.writeMessage(3, labels.get(i));
      }
    if (((bit0 & 0x00000001) == 0x00000001)) {
      output.writeMessage(4, style_);
    }
  }

  /**
   * -1 means not computed. The first call to getSerializedSize stores the total here, and writeTo
   * and later calls reuse it.
   */
  private int memoizedSerializedSize = -1;
  @Override
 public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < layers.size(); i++) {
      // Each entry counts tag, length varint and body. For example, a layer whose body is 5 bytes
      // adds 1 (tag 10) + 1 (length 5) + 5 = 7.
      size += CodedOutputStream
        .computeMessageSize(1, layers.get(i));
    }
    for (int i = 0; i < lines.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(2, lines.get(i));
      }
    for (int i = 0; i < labels.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(3, labels.get(i));
      }
    if (((bit0 & 0x00000001) == 0x00000001)) {
      size += CodedOutputStream
        .computeMessageSize(4, style_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  private static final long serialVersionUID = 0L;

  @Override
  protected final Object writeReplace() throws ObjectStreamException {
    return super.writeReplace();
  }

  /**
   * Goes through buildParsed, so input missing required nested data fails as
   * InvalidProtocolBufferException instead of UninitializedMessageException.
   */
  public static Document parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return Builder.buildParsed(newBuilder().mergeFrom(data));
  }

  public Builder newBuilderForType() { return newBuilder(); }
  private static Builder newBuilder() { return new Builder(); }
  /**
   * The copy starts by sharing this message's unmodifiable lists. The Builder copies a list only
   * when it next adds to it.
   */
  public Builder toBuilder() { return newBuilder().mergeFrom(this); }
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        Document, Builder>
      implements FillStyleOrBuilder {
    private Builder() {}

    // bits 0-2: list is a mutable copy, bit 3: style is set
    private int bit0;

    // repeated Feature layers = 1;
    private java.util.List<Feature> layers = java.util.Collections.emptyList();
    /**
     * Copy-on-write: the bit shows the list is already this Builder's own ArrayList. Otherwise the
     * list is the shared empty list or one adopted from a message, and it must be copied before
     * adding.
     */
    private void ensureLayersIsMutable() {
        if (!((bit0 & 0x00000001) == 0x00000001)) {
            layers = new java.util.ArrayList<Feature>(layers);
          bit0 |= 0x00000001;
         }
    }

    // repeated Placemark lines = 2;
    private java.util.List<Placemark> lines = java.util.Collections.emptyList();
    private void ensureLinesIsMutable() {
        if (!((bit0 & 0x00000002) == 0x00000002)) {
            lines = new java.util.ArrayList<Placemark>(lines);
          bit0 |= 0x00000002;
         }
    }

    // repeated Texture labels = 3;
    private java.util.List<Texture> labels = java.util.Collections.emptyList();
    private void ensureLabelsIsMutable() {
        if (!((bit0 & 0x00000004) == 0x00000004)) {
            labels = new java.util.ArrayList<Texture>(labels);
          bit0 |= 0x00000004;
         }
    }

    // optional Geometry2 style = 4;
    private boolean hasStyle() { return ((bit0 & 0x00000008) == 0x00000008); }
    /**
     * Starts as the default instance with bit 3 clear, matching the "unset" state clear()
     * restores.
     */
    private Geometry2 style_ = Geometry2.getDefaultInstance();


    @Override
    public Builder clear() {
      // Each field is reset together with its bit, so a cleared list is treated as shared again
      // and copied on its next write.
      super.clear();
      layers = java.util.Collections.emptyList();
      bit0 = (bit0 & ~0x00000001);
      lines = java.util.Collections.emptyList();
      bit0 = (bit0 & ~0x00000002);
      labels = java.util.Collections.emptyList();
      bit0 = (bit0 & ~0x00000004);
      style_ = Geometry2.getDefaultInstance();
      bit0 = (bit0 & ~0x00000008);
      return this;
    }
    @Override
    public Builder clone() {
      // buildMessage freezes this Builder's lists and clears their mutable bits. Both this Builder
      // and the clone then share unmodifiable lists until one of them writes.
      return new Builder().mergeFrom(buildMessage());
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.CodedInputStream input,
                             com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                             throws IOException {
      return parseFromStream(input, extensionRegistry);
    }

    @Override
    public Document getDefaultInstanceForType() {
      return Document.getDefaultInstance();
    }

    @Override
    public Document buildPartial() {
      return buildMessage();
    }
    @Override
    public Document build() {
      // Unlike buildPartial, this rejects a result whose nested messages report themselves
      // uninitialized.
      Document result = buildMessage();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    private static Document buildParsed(Builder builder)
        throws InvalidProtocolBufferException {
      // The parse path reports uninitialized results through the checked protobuf exception that
      // parseFrom declares.
      Document result = builder.buildMessage();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result)
            .asInvalidProtocolBufferException();
      }
      return result;
    }


    private Document  buildMessage() {
      Document result = new Document(this);
      // Snapshots the bits before the loop below clears the list bits. Only the style bit is read
      // from this snapshot.
      int fromBits = bit0;
      int toBits = 0;
      if (((bit0 & 0x00000001) == 0x00000001)) {
        // Once wrapped, the message and the Builder share the list. Clearing the bit makes the
        // Builder's next add copy it instead of changing the message.
        layers = java.util.Collections.unmodifiableList(layers);
        bit0 = (bit0 & ~0x00000001);
      }
      result.layers = layers;
      if (((bit0 & 0x00000002) == 0x00000002)) {
          lines = java.util.Collections.unmodifiableList(lines);
          bit0 = (bit0 & ~0x00000002);
        }
        result.lines = lines;
      if (((bit0 & 0x00000004) == 0x00000004)) {
          labels = java.util.Collections.unmodifiableList(labels);
          bit0 = (bit0 & ~0x00000004);
        }
        result.labels = labels;
        // Moves presence from the Builder's bit 3 to the message's bit 0. For example, builder
        // bits 0b1001 give message bits 0b0001 and leave builder bits 0b1000.
        if (((fromBits & 0x00000008) == 0x00000008)) {
         	toBits |= 0x00000001;
          }
         result.style_ = style_;
          result.bit0 = toBits;
    return result;
    }

    private Builder parseFromStream(com.google.protobuf.CodedInputStream input,
                                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                                    throws IOException {
      while (true) {
        // readTag returns 0 at end of input, which ends parsing normally.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
		        // Unrecognized tags are handed to the base class. When it returns false, parsing
		        // stops and the Builder is returned as it is.
		        if (!parseUnknownField(input, extensionRegistry, tag)) {
		          return this;
		        }
            break;
          }
          // Tag 10 is (1 << 3) | 2: field 1 with length-delimited wire type. Likewise 18, 26 and
          // 34 are fields 2, 3 and 4.
          case 10: {
            Feature.Builder subBuilder = Feature.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            Feature value = subBuilder.buildMessage();
            if (value == null) {
              throw new NullPointerException();
            }
            ensureLayersIsMutable();
            layers.add(value);
            break;
          }
          case 18: {
              Placemark.Builder subBuilder = Placemark.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              Placemark value = subBuilder.buildMessage();
              if (value == null) {
                throw new NullPointerException();
              }
              ensureLinesIsMutable();
              lines.add(value);
              break;
            }
          case 26: {
              Texture.Builder subBuilder = Texture.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              Texture value = subBuilder.buildResult();
              if (value == null) {
                throw new NullPointerException();
              }
              ensureLabelsIsMutable();
              labels.add(value);
              break;
            }
          // A repeated occurrence of field 4 merges into the style already read instead of
          // replacing it.
          case 34: {
            Geometry2.Builder subBuilder = Geometry2.newBuilder();
            if (hasStyle()) {
            	subBuilder.mergeFrom(style_);
            }
            input.readMessage(subBuilder, extensionRegistry);
            Geometry2 value = subBuilder.buildMessage();
            if (value == null) {
              throw new NullPointerException();
            }
            style_ = value;
            bit0 |= 0x00000008;
            break;
          }
        }
      }
    }

    /**
     * Repeated fields are appended and style is merged. When this Builder's list is empty, it
     * adopts the other message's list by reference and clears the mutable bit, so the first later
     * add copies it.
     */
    public Builder mergeFrom(Document other) {
      if (other == Document.getDefaultInstance()) return this;
      if(!other.layers.isEmpty()) {
        if(layers.isEmpty()) {
            layers = other.layers;
            bit0 = (bit0 & ~0x00000001);
        } else {
          ensureLayersIsMutable();
          layers.addAll(other.layers);
        }
      }
      if(!other.lines.isEmpty()) {
          if(lines.isEmpty()) {
              lines = other.lines;
              bit0 = (bit0 & ~0x00000002);
          } else {
            ensureLinesIsMutable();
            lines.addAll(other.lines);

          }
        }
      if(!other.labels.isEmpty()) {
          if(labels.isEmpty()) {
        	  labels = other.labels;
              bit0 = (bit0 & ~0x00000004);
          } else {
            ensureLabelsIsMutable();
            labels.addAll(other.labels);
          }
        }
          // Nested merge happens only when a non-default style is already set here. Otherwise the
          // other message's style is taken by reference.
          if (other.hasStyle()) {
              if (((bit0 & 0x00000008) == 0x00000008)
                      && style_ != Geometry2.getDefaultInstance()) {
                    style_ = Geometry2.newBuilder(style_).mergeFrom(other.getStyle()).buildMessage();
                  } else {
                    style_ = other.getStyle();
                  }
              bit0 |= 0x00000008;
            }
          return this;
    }

    /**
     * Not memoized, because the Builder's fields keep changing.
     */
    public final boolean isInitialized() {
      for (int i = 0; i < layers.size(); i++) {
        if (!layers.get(i).isInitialized()) {
          return false;
        }
      }
      for (int i = 0; i < lines.size(); i++) {
          if (!lines.get(i).isInitialized()) {
            return false;
          }
        }
      for (int i = 0; i < labels.size(); i++) {
          if (!labels.get(i).isInitialized()) {
            return false;
          }
        }
      if (hasStyle()) {
      if (!style_.isInitialized()) {
        return false;
      }
      }
      return true;
    }

  }

  // bit 0: style is set
  private int bit0;
}
