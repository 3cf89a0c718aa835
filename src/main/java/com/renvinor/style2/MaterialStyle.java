/*
 * Holds a protobuf-lite message for a material: a name string, a ShadingModel enum and three
 * FillStyle sub-messages (ambient, diffuse, specular). Each field has a presence bit in
 * bitField0_: 0x1 name, 0x2 shading, 0x4 ambient, 0x8 diffuse, 0x10 specular. MaterialStyleBuilder
 * fills its own copies of these fields, either by merging another message or by reading wire tags
 * from a CodedInputStream. buildMessage then copies the fields and their bits into a new message.
 * The message writes only fields whose bit is set, in field-number order, and caches its
 * initialization check and its serialized size.
 */
package com.renvinor.style2;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.ObjectStreamException;

public final class MaterialStyle extends GeneratedMessageLite
  implements FillStyleOrBuilder
{
  /**
   * Shared empty message. mergeStyle checks for it by identity and skips it, and sub-message
   * merges treat FillStyle's default instance the same way.
   */
  private static final MaterialStyle defaultInstance = new MaterialStyle();
  private FillStyle ambient_;
  /**
   * Presence bits. A clear bit means the getter returns a default value and the field is neither
   * written nor counted in the size.
   */
  private int bitField0_;
  private FillStyle diffuse_;
  /**
   * Holds either a String or a ByteString. Parsing stores raw bytes, and each getter converts to
   * the form it needs and caches the result.
   */
  private Object name_;
  /**
   * Tri-state cache: -1 not yet computed, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  /**
   * -1 until getSerializedSize first runs. After that the cached value is returned, so the fields
   * are expected not to change.
   */
  private int memoizedSerializedSize = -1;
  private FillStyle specular_;
  private ShadingModel shading_;
  private static final long serialVersionUID = 0L;
  
  // Field defaults of the shared default instance
  static
  {
    // These values back the getters of the default instance. bitField0_ stays 0 here, so every has
    // method on it returns false.
    defaultInstance.name_ = "";
    defaultInstance.shading_ = ShadingModel.CONSTANT;
    defaultInstance.ambient_ = FillStyle.getDefaultInstance();
    defaultInstance.diffuse_ = FillStyle.getDefaultInstance();
    defaultInstance.specular_ = FillStyle.getDefaultInstance();
  }
  
  public final MessageLite getDefaultInstanceForType()
  {
    return defaultInstance;
  }
  
  public final MessageLite.Builder newBuilderForType()
  {
    return new MaterialStyleBuilder();
  }
  
  public final MessageLite.Builder toBuilder()
  {
    return new MaterialStyleBuilder().mergeStyle(this);
  }
  
  private MaterialStyle(MaterialStyleBuilder builder)
  {
    super(builder);
  }
  
  private MaterialStyle() {}
  
  public static MaterialStyle getDefaultInstance()
  {
    return defaultInstance;
  }
  
  public final boolean hasName()
  {
    return (this.bitField0_ & 0x1) == 1;
  }
  
  public final String getName()
  {
    Object value = this.name_;
    if ((value instanceof String)) {
      return (String)value;
    }
    // Invalid UTF-8 is decoded again on every call and is not cached, so the original bytes stay
    // in name_ and are written back out unchanged.
    String str = ((ByteString)value).toStringUtf8();
    if (Internal.isValidUtf8((ByteString)value)) {
      this.name_ = str;
    }
    return str;
  }
  
  private ByteString getNameBytes()
  {
    Object value = this.name_;
    ByteString bytes;
    if ((value instanceof String))
    {
      // Caches the encoded bytes so that writeTo and getSerializedSize do not encode the same
      // String twice.
      bytes = ByteString.copyFromUtf8((String)value);
      this.name_ = bytes;
      return bytes;
    }
    return (ByteString)value;
  }
  
  public final boolean hasShading()
  {
    return (this.bitField0_ & 0x2) == 2;
  }
  
  public final MaterialStyle.ShadingModel getShading()
  {
    return this.shading_;
  }
  
  public final boolean hasAmbient()
  {
    return (this.bitField0_ & 0x4) == 4;
  }
  
  public final FillStyle getAmbient()
  {
    return this.ambient_;
  }
  
  public final boolean hasDiffuse()
  {
    return (this.bitField0_ & 0x8) == 8;
  }
  
  public final FillStyle getDiffuse()
  {
    return this.diffuse_;
  }
  
  public final boolean hasSpecular()
  {
    return (this.bitField0_ & 0x10) == 16;
  }
  
  public final FillStyle getSpecular()
  {
    return this.specular_;
  }
  
  /**
   * Name and shading are required, so a missing one makes the message uninitialized. A sub-message
   * is checked only when its bit is set, so an absent ambient never fails the check.
   */
  public final boolean isInitialized()
  {
    byte isInitialized = this.memoizedIsInitialized;
    if (isInitialized != -1) {
      return isInitialized == 1;
    }
    if (!((this.bitField0_ & 0x1) == 1))
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    if (!((this.bitField0_ & 0x2) == 2))
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    if (((this.bitField0_ & 0x4) == 4) && (!this.ambient_.isInitialized()))
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    if ((hasDiffuse()) && (!this.diffuse_.isInitialized()))
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    if ((hasSpecular()) && (!this.specular_.isInitialized()))
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    this.memoizedIsInitialized = 1;
    return true;
  }
  
  public final void writeTo(CodedOutputStream output)
    throws IOException
  {
    // Computes and caches the size first, including the sizes the sub-messages cache when they are
    // measured. The length prefix for each writeMessage call then comes from the cache.
    getSerializedSize();
    if ((this.bitField0_ & 0x1) == 1) {
      output.writeBytes(1, getNameBytes());
    }
    if ((this.bitField0_ & 0x2) == 2) {
      // The enum goes on the wire as its number (1 or 2), not its ordinal.
      output.writeEnum(2, this.shading_.getNumber());
    }
    if ((this.bitField0_ & 0x4) == 4) {
      output.writeMessage(3, this.ambient_);
    }
    if ((this.bitField0_ & 0x8) == 8) {
      output.writeMessage(4, this.diffuse_);
    }
    if ((this.bitField0_ & 0x10) == 16) {
      output.writeMessage(5, this.specular_);
    }
  }
  
  public final int getSerializedSize()
  {
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    // Example: name "ab" and shading LAMBERT only. The name costs 1 tag byte, 1 length byte and 2
    // data bytes, which is 4. The shading costs 1 tag byte and a 1-byte varint, which is 2. The
    // total is 6.
    size = 0;
    if ((this.bitField0_ & 0x1) == 1) {
      size += CodedOutputStream.computeBytesSize(1, getNameBytes());
    }
    if ((this.bitField0_ & 0x2) == 2) {
      size += CodedOutputStream.computeEnumSize(2, this.shading_.getNumber());
    }
    if ((this.bitField0_ & 0x4) == 4) {
      size += CodedOutputStream.computeMessageSize(3, this.ambient_);
    }
    if ((this.bitField0_ & 0x8) == 8) {
      size += CodedOutputStream.computeMessageSize(4, this.diffuse_);
    }
    if ((this.bitField0_ & 0x10) == 16) {
      size += CodedOutputStream.computeMessageSize(5, this.specular_);
    }
    this.memoizedSerializedSize = size;
    return size;
  }
  
  protected final Object writeReplace()
    throws ObjectStreamException
  {
    return super.writeReplace();
  }
  
  public static MaterialStyle.MaterialStyleBuilder newBuilder()
  {
    return new MaterialStyleBuilder();
  }
  
  public static enum ShadingModel
    implements Internal.EnumLite
  {
    /**
     * The wire numbers start at 1. No value maps to 0.
     */
    CONSTANT(1),  LAMBERT(2);
    
    private final int number;
    
    public final int getNumber()
    {
      return this.number;
    }
    
    public static ShadingModel fromNumber(int number)
    {
      switch (number)
      {
      case 1: 
        return CONSTANT;
      case 2: 
        return LAMBERT;
      }
      // Numbers outside 1 and 2 give null. The parser then drops the field and leaves its presence
      // bit unchanged.
      return null;
    }
    
    private ShadingModel(int number)
    {
      this.number = number;
    }
    
    static
    {
      new Internal.EnumLiteMap<ShadingModel>()
      {
        public final ShadingModel findValueByNumber(int number)
        {
          return ShadingModel.fromNumber(number);
        }
      };
    }
  }
  
  public static final class MaterialStyleBuilder
    extends GeneratedMessageLite.Builder<MaterialStyle, MaterialStyleBuilder>
    implements FillStyleOrBuilder
  {
    private int bitField0_;
    /**
     * These start values match the default instance, so a new builder reads the same as
     * getDefaultInstance until a field is set.
     */
    private Object name_ = "";
    private MaterialStyle.ShadingModel shading_ = MaterialStyle.ShadingModel.CONSTANT;
    private FillStyle ambient_ = FillStyle.getDefaultInstance();
    private FillStyle diffuse_ = FillStyle.getDefaultInstance();
    private FillStyle specular_ = FillStyle.getDefaultInstance();
    
    public final MaterialStyle getDefaultInstanceForType()
    {
      return MaterialStyle.getDefaultInstance();
    }
    
    public final MaterialStyleBuilder mergeFrom(MaterialStyle other)
    {
      return mergeStyle(other);
    }
    
    private MaterialStyleBuilder() {}
    
    private MaterialStyleBuilder clearAll()
    {
      // Each field goes back to its default value, and its presence bit is cleared by masking. For
      // example, 0xFFFFFFFE clears only 0x1 (name) and 0xFFFFFFEF clears only 0x10 (specular).
      super.clear();
      this.name_ = "";
      this.bitField0_ &= 0xFFFFFFFE;
      this.shading_ = MaterialStyle.ShadingModel.CONSTANT;
      this.bitField0_ &= 0xFFFFFFFD;
      this.ambient_ = FillStyle.getDefaultInstance();
      this.bitField0_ &= 0xFFFFFFFB;
      this.diffuse_ = FillStyle.getDefaultInstance();
      this.bitField0_ &= 0xFFFFFFF7;
      this.specular_ = FillStyle.getDefaultInstance();
      this.bitField0_ &= 0xFFFFFFEF;
      return this;
    }
    
    public final MaterialStyle buildMessage()
    {
      // Every field value is copied whatever its bit, but only set bits move into the result. An
      // unset field therefore carries the builder's default and reads as absent. The builder is
      // not reset, and the result shares the FillStyle references it holds.
      MaterialStyle result = new MaterialStyle(this);
      int fromBits = this.bitField0_;
      int toBits = 0;
      if ((fromBits & 0x1) == 1) {
        toBits |= 1;
      }
      result.name_ = this.name_;
      if ((fromBits & 0x2) == 2) {
        toBits |= 2;
      }
      result.shading_ = this.shading_;
      if ((fromBits & 0x4) == 4) {
        toBits |= 4;
      }
      result.ambient_ = this.ambient_;
      if ((fromBits & 0x8) == 8) {
        toBits |= 8;
      }
      result.diffuse_ = this.diffuse_;
      if ((fromBits & 0x10) == 16) {
        toBits |= 16;
      }
      result.specular_ = this.specular_;
      result.bitField0_ = toBits;
      return result;
    }
    
    public final MaterialStyleBuilder mergeStyle(MaterialStyle other)
    {
      // Merging the empty message would change nothing, so the identity check skips all the
      // per-field work.
      if (other == MaterialStyle.getDefaultInstance()) {
        return this;
      }
      if (other.hasName())
      {
        String name = other.getName();
        // Scalar fields from other overwrite this builder's values and set their bits. Fields
        // absent in other leave this builder untouched.
        if (name == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 0x1;
        this.name_ = name;
      }
      if (other.hasShading())
      {
        MaterialStyle.ShadingModel shading = other.getShading();
        if (shading == null) {
          throw new NullPointerException();
        }
        this.bitField0_ |= 0x2;
        this.shading_ = shading;
      }
      if (other.hasAmbient())
      {
        FillStyle ambient = other.getAmbient();
        // A sub-message already present and not the default one is merged field by field through a
        // FillStyle builder. In any other case the incoming value replaces it by reference.
        // Example: merging an ambient into a builder whose ambient bit is clear simply stores
        // other's ambient object.
        if (((this.bitField0_ & 0x4) == 4) && (this.ambient_ != FillStyle.getDefaultInstance())) {
          this.ambient_ = FillStyle.newBuilder(this.ambient_).mergeFrom(ambient).buildPartial();
        } else {
          this.ambient_ = ambient;
        }
        this.bitField0_ |= 0x4;
      }
      if (other.hasDiffuse())
      {
        FillStyle diffuse = other.getDiffuse();
        if (((this.bitField0_ & 0x8) == 8) && (this.diffuse_ != FillStyle.getDefaultInstance())) {
          this.diffuse_ = FillStyle.newBuilder(this.diffuse_).mergeFrom(diffuse).buildPartial();
        } else {
          this.diffuse_ = diffuse;
        }
        this.bitField0_ |= 0x8;
      }
      if (other.hasSpecular())
      {
        FillStyle specular = other.getSpecular();
        if (((this.bitField0_ & 0x10) == 16) && (this.specular_ != FillStyle.getDefaultInstance())) {
          this.specular_ = FillStyle.newBuilder(this.specular_).mergeFrom(specular).buildPartial();
        } else {
          this.specular_ = specular;
        }
        this.bitField0_ |= 0x10;
      }
      return this;
    }
    
    public final boolean isInitialized()
    {
      // Same rules as the message's isInitialized, but the result is not cached, because builder
      // state can still change.
      return ((this.bitField0_ & 0x1) == 1) && ((this.bitField0_ & 0x2) == 2) && ((!((this.bitField0_ & 0x4) == 4)) || (this.ambient_.isInitialized())) && ((!((this.bitField0_ & 0x8) == 8)) || (this.diffuse_.isInitialized())) && ((!((this.bitField0_ & 0x10) == 16)) || (this.specular_.isInitialized()));
    }
    
    private MaterialStyleBuilder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      for (;;)
      {
        // A tag is the field number shifted left by 3, ORed with the wire type. 10 is field 1
        // length-delimited, 16 is field 2 varint, and 26, 34 and 42 are fields 3 to 5
        // length-delimited.
        int tag = input.readTag();
        switch (tag)
        {
        default: 
          // Unknown tags are handed to the base class. A false return ends this message's parse,
          // for example at an end-group tag.
          if (!parseUnknownField(input, extensionRegistry, tag)) {
            return this;
          }
          break;
        // readTag returns 0 at the end of input, which ends the loop normally.
        case 0: 
          return this;
        case 10: 
          this.bitField0_ |= 0x1;
          // Raw bytes are stored without UTF-8 validation. getName decides later whether the
          // String form can be cached.
          this.name_ = input.readBytes();
          break;
        case 16: 
          // An unrecognised enum number is discarded here rather than raising an error.
          MaterialStyle.ShadingModel shading = MaterialStyle.ShadingModel.fromNumber(input.readEnum());
          if (shading != null)
          {
            this.bitField0_ |= 0x2;
            this.shading_ = shading;
          }
          break;
        case 26: 
          FillStyle.Builder ambientBuilder = FillStyle.newBuilder();
          // A sub-message field that appears more than once is merged into the earlier value, not
          // replaced by it.
          if ((this.bitField0_ & 0x4) == 4) {
            ambientBuilder.mergeFrom(this.ambient_);
          }
          input.readMessage(ambientBuilder, extensionRegistry);
          FillStyle ambient = ambientBuilder.buildPartial();
          if (ambient == null) {
            throw new NullPointerException();
          }
          this.ambient_ = ambient;
          this.bitField0_ |= 0x4;
          break;
        case 34: 
          FillStyle.Builder diffuseBuilder = FillStyle.newBuilder();
          if (hasDiffuse()) {
            diffuseBuilder.mergeFrom(this.diffuse_);
          }
          input.readMessage(diffuseBuilder, extensionRegistry);
          FillStyle diffuse = diffuseBuilder.buildPartial();
          if (diffuse == null) {
            throw new NullPointerException();
          }
          this.diffuse_ = diffuse;
          this.bitField0_ |= 0x8;
          break;
        case 42: 
          FillStyle.Builder specularBuilder = FillStyle.newBuilder();
          if (hasSpecular()) {
            specularBuilder.mergeFrom(this.specular_);
          }
          input.readMessage(specularBuilder, extensionRegistry);
          FillStyle specular = specularBuilder.buildPartial();
          if (specular == null) {
            throw new NullPointerException();
          }
          this.specular_ = specular;
          // The switch ends here, so the loop goes on to read the next tag.
          this.bitField0_ |= 0x10;
        }
      }
    }
    
    private boolean hasDiffuse()
    {
      return (this.bitField0_ & 0x8) == 8;
    }
    
    private boolean hasSpecular()
    {
      return (this.bitField0_ & 0x10) == 16;
    }
    
    public final MessageLite build()
    {
      // Throws when name or shading is unset, or when a present sub-message is itself
      // uninitialized. Use buildPartial to skip that check.
      MaterialStyle result = buildMessage();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }
    
    public final MessageLite buildPartial()
    {
      return buildMessage();
    }
    
    public final MaterialStyleBuilder clear()
    {
      return clearAll();
    }
    
    public final MaterialStyleBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return mergeFromStream(input, extensionRegistry);
    }
    
    public final MaterialStyleBuilder clone()
    {
      // Snapshots the current state through buildMessage and merges it into a fresh builder, which
      // copies only set fields. The FillStyle objects are shared by reference, not deep-copied.
      return new MaterialStyleBuilder().mergeStyle(buildMessage());
    }
  }
}
