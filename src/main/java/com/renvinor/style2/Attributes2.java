/*
 * Parses and writes a message that has no fields of its own. Every instance is initialized and
 * serializes to zero bytes, so writing one produces an empty payload. When reading, the builder's
 * stream mergeFrom skips each field and keeps nothing, and building always yields a fresh instance
 * equal to the default one. Builders and instances share no state.
 */
package com.renvinor.style2;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

/**
 * A feature's attributes (Feature field 2). No code reads its fields, so it keeps none: its
 * payload is skipped when parsed.
 */
public final class Attributes2 extends GeneratedMessageLite implements FillStyleOrBuilder {
  private Attributes2(Builder builder) {
    super(builder);
  }
  private Attributes2() {}

  private static final Attributes2 defaultInstance = new Attributes2();
  public static Attributes2 getDefaultInstance() {
    return defaultInstance;
  }
  public Attributes2 getDefaultInstanceForType() {
    return defaultInstance;
  }

  /**
   * With no fields there is nothing required, nothing to write and so a size of 0; these three
   * must stay consistent with each other.
   */
  public boolean isInitialized() { return true; }
  public void writeTo(CodedOutputStream output) {}
  public int getSerializedSize() { return 0; }

  public Builder newBuilderForType() { return newBuilder(); }
  public Builder toBuilder() { return newBuilder(this); }
  public static Builder newBuilder() { return new Builder(); }
  public static Builder newBuilder(Attributes2 prototype) { return new Builder().mergeFrom(prototype); }

  public static final class Builder extends GeneratedMessageLite.Builder<Attributes2, Builder>
      implements FillStyleOrBuilder {
    private Builder() {}

    public Builder clone() { return new Builder(); }
    public Attributes2 getDefaultInstanceForType() { return Attributes2.getDefaultInstance(); }
    public Attributes2 build() { return buildMessage(); }
    public Attributes2 buildPartial() { return buildMessage(); }
    Attributes2 buildMessage() { return new Attributes2(this); }
    public boolean isInitialized() { return true; }
    /**
     * There is no state to copy, so newBuilder(prototype) gives a builder identical to
     * newBuilder().
     */
    public Builder mergeFrom(Attributes2 other) { return this; }

    public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        // Tag 0 marks the end of the input. Otherwise parseUnknownField consumes and drops the
        // whole field, and a false return ends this message.
        if (tag == 0 || !parseUnknownField(input, extensionRegistry, tag)) return this;
      }
    }
  }
}
