/*
 * Defines an immutable protocol-buffer-lite message holding three optional enum settings (a filter
 * mode and S and T wrap modes), together with its Builder. A Builder collects values from
 * mergeFromStream or mergeParams. buildResult then copies the values and their presence bits one
 * to one into a new message, since bits 0x01, 0x02 and 0x04 mean filter, wrapS and wrapT on both
 * sides. Unset fields read as NEAREST and CLAMP but are left out by writeTo and getSerializedSize.
 * Nothing is required, so build never fails validation.
 */
package com.renvinor.style2;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.ObjectStreamException;

/**
 * Texture rendering parameters.
 */
public final class TextureParams extends GeneratedMessageLite implements FillStyleOrBuilder {
	
	public static final class Builder extends GeneratedMessageLite.Builder<TextureParams, Builder>
		                              implements FillStyleOrBuilder {
	
		@Override
		public final MessageLite build() {
		  // isInitialized on TextureParams always returns true, so this never throws, and build
		  // and buildPartial give equal results.
		  TextureParams result = buildResult();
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
		public final Builder clear() {
		  return resetFields();
		}

		public final MessageLite.Builder clear_2() {
		  return resetFields();
		}

		/**
		 * Builds a snapshot and merges it into a fresh Builder. Only settings whose bits are set
		 * are copied, which still yields an equal clone because unset ones already hold their
		 * defaults.
		 */
		public final AbstractMessageLite.Builder clone_4() {
			return new Builder().mergeParams(buildResult());
		}

		public final GeneratedMessageLite.Builder clone_2() {
			return new Builder().mergeParams(buildResult());
		}

		public final MessageLite.Builder clone_3() {
			return new Builder().mergeParams(buildResult());
		}

		@Override
		public final Builder clone() {
			return new Builder().mergeParams(buildResult());
		}

		@Override
		public final TextureParams getDefaultInstanceForType() {
			return TextureParams.getDefaultInstance();
		}

		public final MessageLite getDefaultInstanceForType_2() {
			return TextureParams.getDefaultInstance();
		}

		@Override
		public final Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                                       throws IOException {
			return mergeFromStream(input, extensionRegistry);
		}

		public final Builder mergeFrom(TextureParams message) {
		  return mergeParams(message);
		}

		public final MessageLite.Builder mergeFrom_2(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
		  return mergeFromStream(input, extensionRegistry);
		}

		private Builder() {}

		/**
		 * Texture filtering mode.
		 */
		private FilterMode filter = FilterMode.NEAREST;
	  
		/**
		 * Texture wrapping mode for S-axis.
		 */
		private WrapMode wrapS = WrapMode.CLAMP;
	  
		/**
		 * Texture wrapping mode for T-axis.
		 */
		private WrapMode wrapT = WrapMode.CLAMP;
	
		private int bitField;
	  
		private Builder resetFields() {
		  // Defaults and bits are reset together, so after clear the Builder matches a fresh one.
		  super.clear();
		  filter = FilterMode.NEAREST;
		  bitField = (bitField & ~0x00000001);
		  wrapS = WrapMode.CLAMP;
		  bitField = (bitField & ~0x00000002);
		  wrapT = WrapMode.CLAMP;
		  bitField = (bitField & ~0x00000004);
		  return this;
		}
	  
		/**
		 * Construct the final message.
		 */
		public final TextureParams buildResult() {
		  TextureParams result = new TextureParams(this, (byte) 0);
		  int fromBitField = bitField;
		  int toBitField = 0;
		  if ((fromBitField & 0x00000001) == 0x00000001) {
			toBitField |= 0x00000001;
		  }
		  result.filter_ = filter;
		  if ((fromBitField & 0x00000002) == 0x00000002) {
			toBitField |= 0x00000002;
		  }
		  result.wrapS_ = wrapS;
		  if ((fromBitField & 0x00000004) == 0x00000004) {
			toBitField |= 0x00000004;
		  }
		  result.wrapT_ = wrapT;
	
		  result.bitField = toBitField;
		  return result;
		}
	  
		/**
		 * Set fields in other overwrite this Builder's values and set its bits; unset ones leave
		 * prior values. The default instance is detected by identity and contributes nothing,
		 * which is what field-by-field merging would give anyway since its bits are 0.
		 */
		public final Builder mergeParams(TextureParams other) {
		  if (other != TextureParams.getDefaultInstance()) {
			if (other.hasFilter()) {
			  FilterMode value = other.getFilter();
			  if (value == null)  {
				throw new NullPointerException();
			  }
			  bitField |= 0x00000001;
			  filter = value;
			}
			if (other.hasWrapS()) {
			  WrapMode value = other.getWrapS();
			  if (value == null)  {
				throw new NullPointerException();
			  }
			  bitField |= 0x00000002;
			  wrapS = value;
			}
			if (other.hasWrapT()) {
			  WrapMode value = other.getWrapT();
			  if (value == null)  {
				throw new NullPointerException();
			  }
			  bitField |= 0x00000004;
			  wrapT = value;
			}
		  }
		  return this;
		}
	  
		/**
		 * No field is required, so this always reports true.
		 */
		public final boolean isInitialized() {
		  return true;
		}
	  
		/**
		 * Tags 8, 16 and 24 are fields 1, 2 and 3 with varint wire type (the field number times
		 * 8), and tag 0 marks the end of input. A later occurrence of the same field overwrites an
		 * earlier one.
		 */
		private Builder mergeFromStream(
				   CodedInputStream input,
				   ExtensionRegistryLite extensionRegistry)
				   throws IOException {
		  while (true) {
			int tag = input.readTag();
			switch (tag) {
			  case 0: {
				return this;
			  }
			  default: {
				// Unrecognised tags go to the base class to be skipped; a false result stops
				// parsing.
				if (!parseUnknownField(input, extensionRegistry, tag)) {
				  return this;
				}
				break;
			  }
			  case 8: {
				int rawValue = input.readEnum();
				// Numbers outside 1 to 3 map to null and are discarded, so 4, for example, leaves
				// filter and its bit unchanged.
				FilterMode value = FilterMode.forNumber(rawValue);
				if (value != null) {
				  bitField |= 0x00000001;
				  filter = value;
				}
				break;
			  }
			  case 16: {
				int rawValue = input.readEnum();
				// wrapS and wrapT share the WrapMode type but keep separate bits, so either can be
				// set without the other.
				WrapMode value = WrapMode.forNumber(rawValue);
				if (value != null) {
				  bitField |= 0x00000002;
				  wrapS = value;
				}
				break;
			  }
			  case 24: {
				int rawValue = input.readEnum();
				WrapMode value = WrapMode.forNumber(rawValue);
				if (value != null) {
				  bitField |= 0x00000004;
				  wrapT = value;
				}
				break;
			  }
			}
		  }
		}
	
	}

	TextureParams(Builder builder, byte garbage) {
		this(builder);
	}

	/**
	 * Wire numbers start at 1. forNumber returns null for 0 or anything above 3, which parsing
	 * treats as unknown.
	 */
	public enum WrapMode implements Internal.EnumLite {
	  /**
	   * Clamp texture coordinates
	   */
	  CLAMP(1),
	  /**
	   * Repeat texture
	   */
	  REPEAT(2),
	  /**
	   * Repeat texture flipping it
	   */
	  MIRROR(3),
	  ;
	
	  @Override
	  public final int getNumber() { return value; }
	
	  public static WrapMode forNumber(int value) {
		switch (value) {
		  case 1: return CLAMP;
		  case 2: return REPEAT;
		  case 3: return MIRROR;
		  default: return null;
		}
	  }
	
	  static {
		new Internal.EnumLiteMap<WrapMode>() {
		  @Override
		  public WrapMode findValueByNumber(int number) {
			return WrapMode.forNumber(number);
		  }
		};
	  }
	
	  private final int value;
	
	  private WrapMode(int value) {
		this.value = value;
	  }
	
	}

	/**
	 * Uses the same numbering as WrapMode: 1 to 3 map to constants and any other number to null.
	 */
	public enum FilterMode implements Internal.EnumLite {
	  /**
	   * Use nearest neighboor
	   */
	  NEAREST(1),
	  /**
	   * Use linear interpolation between neighboor pixels
	   */
	  BILINEAR(2),
	  /**
	   * Use linear interpolation between neighboor pixels and between mipmaps
	   */
	  TRILINEAR(3),
	  ;
	
	  @Override
	  public final int getNumber() { return value; }
	
	  public static FilterMode forNumber(int value) {
		switch (value) {
		  case 1: return NEAREST;
		  case 2: return BILINEAR;
		  case 3: return TRILINEAR;
		  default: return null;
		}
	  }
	
	  static {
		new Internal.EnumLiteMap<FilterMode>() {
		  @Override
		  public FilterMode findValueByNumber(int number) {
			return FilterMode.forNumber(number);
		  }
		};
	  }
	
	  private final int value;
	
	  private FilterMode(int value) {
		this.value = value;
	  }
	
	}

	private static final long serialVersionUID = 0L;
	private TextureParams(Builder builder) {
		super(builder);
	}
	private TextureParams() {}
	/**
	 * Its bitField is 0, so each has method returns false while the getters give NEAREST and
	 * CLAMP. writeTo emits nothing for it, and getSerializedSize returns 0.
	 */
	private static final TextureParams DEFAULT_INSTANCE;
	static {
	  DEFAULT_INSTANCE = new TextureParams();
	  DEFAULT_INSTANCE.filter_ = FilterMode.NEAREST;
	  DEFAULT_INSTANCE.wrapS_ = WrapMode.CLAMP;
	  DEFAULT_INSTANCE.wrapT_ = WrapMode.CLAMP;
	}
	
	@Override
	public final MessageLite getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}
	
	@Override
	public final MessageLite.Builder newBuilderForType() { return new Builder(); }

	@Override
	public final MessageLite.Builder toBuilder() { return new Builder().mergeParams(this); }
	
	public static TextureParams getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}
	
	private int bitField;
	/**
	 * Filter mode for the texture. Default is NEAREST.
	 */
	private FilterMode filter_;
	/**
	 * Filter mode for the texture. Default is NEAREST.
	 */
	public final boolean hasFilter() {
	  return ((bitField & 0x00000001) == 0x00000001);
	}
	/**
	 * Filter mode for the texture. Default is NEAREST.
	 */
	public final FilterMode getFilter() { return filter_; }
	  
	/**
	 * Wrap mode for the texture for axis S. Default is CLAMP.
	 */
	private WrapMode wrapS_;
	/**
	 * Wrap mode for the texture for axis S. Default is CLAMP.
	 */
	public final boolean hasWrapS() {
	  return ((bitField & 0x00000002) == 0x00000002);
	}
	/**
	 * Wrap mode for the texture for axis S. Default is CLAMP.
	 */
	public final WrapMode getWrapS() { return wrapS_; }
	  
	/**
	 * Wrap mode for the texture for axis t. Default is CLAMP.
	 */
	private WrapMode wrapT_;
	/**
	 * Wrap mode for the texture for axis t. Default is CLAMP.
	 */
	public final boolean hasWrapT() {
	  return ((bitField & 0x00000004) == 0x00000004);
	}
	/**
	 * Wrap mode for the texture for axis t. Default is CLAMP.
	 */
	public final WrapMode getWrapT() { return wrapT_; }
	  
	/**
	 * isInitialized stores 1 on its first call. With no required fields, 0 is never stored.
	 */
	private byte memoizedIsInitialized = -1;
	@Override
	public final boolean isInitialized() {
	  byte isInitialized = memoizedIsInitialized;
	  if (isInitialized != -1) return isInitialized == 1;
	
	  memoizedIsInitialized = 1;
	  return true;
	}
	
	@Override
	public final void writeTo(CodedOutputStream output)
	                    throws IOException {
	  // Fills the size cache before writing. Fields are written in the order filter, wrapS, wrapT.
	  getSerializedSize();
	  if ((bitField & 0x00000001) == 0x00000001) {
		output.writeEnum(1, filter_.getNumber());
	  }
	  if ((bitField & 0x00000002) == 0x00000002) {
		output.writeEnum(2, wrapS_.getNumber());
	  }
	  if ((bitField & 0x00000004) == 0x00000004) {
		output.writeEnum(3, wrapT_.getNumber());
	  }
	}
	
	private int memoizedSerializedSize = -1;
	@Override
	public final int getSerializedSize() {
	  int size = memoizedSerializedSize;
	  if (size != -1) return size;
	
	  // Each set enum field costs one tag byte plus one value byte for numbers 1 to 3. All three
	  // set gives 6; only filter set gives 2.
	  size = 0;
	  if ((bitField & 0x00000001) == 0x00000001) {
		size += CodedOutputStream.computeEnumSize(1, filter_.getNumber());
	  }
	  if ((bitField & 0x00000002) == 0x00000002) {
		size += CodedOutputStream.computeEnumSize(2, wrapS_.getNumber());
	  }
	  if ((bitField & 0x00000004) == 0x00000004) {
		size += CodedOutputStream.computeEnumSize(3, wrapT_.getNumber());
	  }
	  memoizedSerializedSize = size;
	  return size;
	}
	
	@Override
	protected final Object writeReplace() throws ObjectStreamException {
	  return super.writeReplace();
	}
	
	public static Builder newBuilder() { return new Builder(); }
	/**
	 * Copies only fields set in prototype, so passing the default instance gives a Builder equal
	 * to a fresh one.
	 */
	public static Builder newBuilder(TextureParams prototype) {
	  return new Builder().mergeParams(prototype);
	}
	
}
