/*
 * Defines an immutable protocol-buffer-lite message that carries a primitive type, a name, a list
 * of int indices and three byte blobs, together with the Builder that fills it. Data enters a
 * Builder in one of two ways: mergeFromStream reads wire tags, or mergeGeometryData copies another
 * message's set fields. buildResult then hands the Builder's values to a new message and remaps
 * the presence bits, because Builder bit 0x04 tracks whether the index list can be changed rather
 * than whether a field is set. The message serves getters, reports required fields through
 * isInitialized, and writes itself out through getSerializedSize and writeTo, both memoized. build
 * requires primitiveType and name to be set; buildPartial does not.
 */
package com.renvinor.style2;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeometryData extends GeneratedMessageLite implements FillStyleOrBuilder {
	
	public static final class Builder extends GeneratedMessageLite.Builder<GeometryData, Builder>
	                                  implements FillStyleOrBuilder {
	
		@Override
		public final MessageLite build() {
		  // The check runs on the built message. A Builder missing primitiveType or name therefore
		  // throws here, while buildPartial returns the same incomplete message.
		  GeometryData result = buildResult();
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
		 * Clones by building a snapshot and merging it into a fresh Builder, so only fields whose
		 * presence bits are set carry over. buildResult also freezes this Builder's index list,
		 * and both Builders share it until either one adds an index.
		 */
		public final AbstractMessageLite.Builder clone_4() {
			return new Builder().mergeGeometryData(buildResult());
		}
	
		public final GeneratedMessageLite.Builder clone_2() {
			return new Builder().mergeGeometryData(buildResult());
		}
	
		public final MessageLite.Builder clone_3() {
			return new Builder().mergeGeometryData(buildResult());
		}
	
		@Override
		public final Builder clone() {
			return new Builder().mergeGeometryData(buildResult());
		}
	
		@Override
		public final GeometryData getDefaultInstanceForType() {
			return GeometryData.getDefaultInstance();
		}
	
		public final MessageLite getDefaultInstanceForType_2() {
			return GeometryData.getDefaultInstance();
		}
	
		@Override
		public final Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
	                                   throws IOException {
			return mergeFromStream(input, extensionRegistry);
		}
	
		public final Builder mergeFrom(GeometryData message) {
		  return mergeGeometryData(message);
		}
	
		public final MessageLite.Builder mergeFrom_2(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
		  return mergeFromStream(input, extensionRegistry);
		}
	
		private Builder() {}
	
		private PrimitiveType primitiveType = PrimitiveType.POINTS;
	
		/**
		 * Holds a String after a merge from a message, or a ByteString after parsing field 2.
		 * buildResult passes either form to the message unchanged.
		 */
		private Object name = "";
	
		/**
		 * Starts as the shared immutable empty list. ensureIndicesIsMutable swaps in a private
		 * ArrayList before any add.
		 */
		private List<Integer> indices = Collections.emptyList();
	
		private ByteString vertexData = ByteString.EMPTY;
	
		private ByteString colorData = ByteString.EMPTY;
	
		private ByteString normalData = ByteString.EMPTY;
	
		/**
		 * Builder presence bits: 0x01 primitiveType, 0x02 name, 0x08 vertexData, 0x10 colorData,
		 * 0x20 normalData. 0x04 means the index list is this Builder's own ArrayList.
		 */
		private int bitField;
		  
		private Builder resetFields() {
		  // Each field returns to its default and loses its bit. Clearing 0x04 means the next
		  // index add copies the list instead of writing into one a built message may share.
		  super.clear();
		  primitiveType = PrimitiveType.POINTS;
		  bitField = (bitField & ~0x00000001);
		  name = "";
		  bitField = (bitField & ~0x00000002);
		  indices = Collections.emptyList();
		  bitField = (bitField & ~0x00000004);
		  vertexData = ByteString.EMPTY;
		  bitField = (bitField & ~0x00000008);
		  colorData = ByteString.EMPTY;
		  bitField = (bitField & ~0x00000010);
		  normalData = ByteString.EMPTY;
		  bitField = (bitField & ~0x00000020);
		  return this;
		}
	
		/**
		 * Copies every value to the message whether or not it is set, but translates the presence
		 * bits. Bits 0x01 and 0x02 stay in place, while 0x08, 0x10 and 0x20 shift down to 0x04,
		 * 0x08 and 0x10. For example, a Builder bitField of 0x2B (primitiveType, name, vertexData,
		 * normalData) becomes message bits 0x17.
		 */
		public final GeometryData buildResult() {
		  GeometryData result = new GeometryData(this, (byte) 0);
		  int fromBitField = bitField;
		  int toBitField = 0;
		  if ((fromBitField & 0x00000001) == 0x00000001) {
			toBitField |= 0x00000001;
		  }
		  result.primitiveType_ = primitiveType;
		  if ((fromBitField & 0x00000002) == 0x00000002) {
			toBitField |= 0x00000002;
		  }
		  result.name = name;
		  // The list is wrapped read-only and its mutability bit cleared. The message and the
		  // Builder can then share it, and any later add on the Builder copies it first.
		  if ((bitField & 0x00000004) == 0x00000004) {
			indices = Collections.unmodifiableList(indices);
			bitField = (bitField & ~0x00000004);
		  }
		  result.indices = indices;
		  if ((fromBitField & 0x00000008) == 0x00000008) {
			toBitField |= 0x00000004;
		  }
		  result.vertexData = vertexData;
		  if ((fromBitField & 0x00000010) == 0x00000010) {
			toBitField |= 0x00000008;
		  }
		  result.colorData = colorData;
		  if ((fromBitField & 0x00000020) == 0x00000020) {
			toBitField |= 0x00000010;
		  }
		  result.normalData = normalData;
	
		  result.bitField = toBitField;
		  return result;
		}
	
		/**
		 * Set singular fields in other overwrite this Builder's values and set its bits; unset
		 * ones leave existing values alone. Indices are appended, so merging [4, 5] into [1] gives
		 * [1, 4, 5]. The default instance is recognised by identity and merges nothing.
		 */
		public final Builder mergeGeometryData(GeometryData other) {
		  if (other != GeometryData.getDefaultInstance()) {
			if (other.hasPrimitiveType()) {
			  PrimitiveType value = other.getPrimitiveType();
			  if (value == null)  {
				throw new NullPointerException();
			  }
			  bitField |= 0x00000001;
			  primitiveType = value;
			}
			if (other.hasName()) {
			  String value = other.getName();
			  if (value == null)  {
				throw new NullPointerException();
			  }
			  bitField |= 0x00000002;
			  name = value;
			}
			// When this Builder has no indices, it adopts other's list without copying and clears
			// the mutability bit. A later add then copies the list instead of altering other.
			if (!other.indices.isEmpty()) {
			  if (indices.isEmpty()) {
				indices = other.indices;
				bitField = (bitField & ~0x00000004);
			  } else {
				ensureIndicesIsMutable();
				indices.addAll(other.indices);
			  }
			}
			if (other.hasVertexData()) {
			  ByteString value = other.getVertexData();
			  if (value == null)  {
				throw new NullPointerException();
			  }
			  bitField |= 0x00000008;
			  vertexData = value;
			}
			if (other.hasColorData()) {
			  ByteString value = other.getColorData();
			  if (value == null)  {
				throw new NullPointerException();
			  }
			  bitField |= 0x00000010;
			  colorData = value;
			}
			if (other.hasNormalData()) {
			  ByteString value = other.getNormalData();
			  if (value == null)  {
				throw new NullPointerException();
			  }
			  bitField |= 0x00000020;
			  normalData = value;
			}
		  }
		  return this;
		}
	
		/**
		 * Uses the same rule as the message: primitiveType (0x01) and name (0x02) must both be
		 * set, and the other fields are optional.
		 */
		public final boolean isInitialized() {
			if (!((bitField & 0x00000001) == 0x00000001)) {
			  return false;
			}
			if (!((bitField & 0x00000002) == 0x00000002)) {
			  return false;
			}
			return true;
		}
	
		/**
		 * Reads tags until tag 0, which marks the end of input. Each tag is the field number
		 * shifted left three bits plus the wire type, so 8 is field 1 as a varint, 18 is field 2
		 * length-delimited, and 34, 42 and 50 are fields 4, 5 and 6. A later occurrence of a
		 * singular field overwrites an earlier one.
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
				// Tags this switch does not know are skipped through the base class. A false
				// result ends parsing without an error.
				if (!parseUnknownField(input, extensionRegistry, tag)) {
				  return this;
				}
				break;
			  }
			  case 8: {
				int rawValue = input.readEnum();
				// An enum number outside 1 to 6, such as 7, maps to null and is dropped, leaving
				// primitiveType and its bit as they were.
				PrimitiveType value = PrimitiveType.forNumber(rawValue);
				if (value != null) {
				  bitField |= 0x00000001;
				  primitiveType = value;
				}
				break;
			  }
			  case 18: {
				bitField |= 0x00000002;
				// Stored as raw bytes; UTF-8 decoding waits until getName.
				name = input.readBytes();
				break;
			  }
			  // Field 3 arrives either as one varint per tag (24) or packed into one
			  // length-delimited block (26, that is 3<<3|2). Both forms append to the same list.
			  case 24: {
				ensureIndicesIsMutable();
				indices.add(input.readInt32());
				break;
			  }
			  case 26: {
				// packed indices
				int length = input.readRawVarint32();
				// pushLimit confines reads to the block's length so the loop stops at its end, and
				// popLimit restores the outer limit.
				int limit = input.pushLimit(length);
				while(input.getBytesUntilLimit() > 0) {
				  ensureIndicesIsMutable();
				  indices.add(input.readInt32());
				}
				input.popLimit(limit);
				break;
			  }
			  case 34: {
				bitField |= 0x00000008;
				vertexData = input.readBytes();
				break;
			  }
			  case 42: {
				bitField |= 0x00000010;
				colorData = input.readBytes();
				break;
			  }
			  case 50: {
				bitField |= 0x00000020;
				normalData = input.readBytes();
				break;
			  }
			}
		  }
		}
	
		/**
		 * Copies into a new ArrayList only once per freeze. After the copy, bit 0x04 stays set
		 * until buildResult, resetFields or an adopting merge clears it.
		 */
		private void ensureIndicesIsMutable() {
		  if ((bitField & 0x00000004) != 0x00000004) {
			indices = new ArrayList<Integer>(indices);
			bitField |= 0x00000004;
		  }
		}
	
	}

	GeometryData(Builder builder, byte garbage) {
		this(builder);
	}

	/**
	 * Wire numbers run from 1 to 6. forNumber maps them back and returns null for any other
	 * number, which parsing treats as unknown.
	 */
	public enum PrimitiveType implements Internal.EnumLite {
	  POINTS(1),
	  LINES(2),
	  LINE_STRIPS(3),
	  TRIANGLES(4),
	  TRIANGLE_STRIPS(5),
	  TRIANGLE_FANS(6),
	  ;
	
	  @Override
	  public final int getNumber() { return value; }
	
	  public static PrimitiveType forNumber(int value) {
		switch (value) {
		  case 1: return POINTS;
		  case 2: return LINES;
		  case 3: return LINE_STRIPS;
		  case 4: return TRIANGLES;
		  case 5: return TRIANGLE_STRIPS;
		  case 6: return TRIANGLE_FANS;
		  default: return null;
		}
	  }
	
	  static {
		new Internal.EnumLiteMap<PrimitiveType>() {
		  @Override
		  public PrimitiveType findValueByNumber(int number) {
			return PrimitiveType.forNumber(number);
		  }
		};
	  }
	
	  private final int value;
	
	  private PrimitiveType(int value) {
		this.value = value;
	  }
	
	}

	private static final long serialVersionUID = 0L;
	private GeometryData(Builder builder) {
		super(builder);
	}
	private GeometryData() {}
	/**
	 * Its bitField stays 0, so every has method returns false. The getters still return POINTS, an
	 * empty name, an empty list and empty bytes.
	 */
	private static final GeometryData DEFAULT_INSTANCE;
	static {
	  DEFAULT_INSTANCE = new GeometryData();
	  DEFAULT_INSTANCE.primitiveType_ = PrimitiveType.POINTS;
	  DEFAULT_INSTANCE.name = "";
	  DEFAULT_INSTANCE.indices = Collections.emptyList();
	  DEFAULT_INSTANCE.vertexData = ByteString.EMPTY;
	  DEFAULT_INSTANCE.colorData = ByteString.EMPTY;
	  DEFAULT_INSTANCE.normalData = ByteString.EMPTY;
	}
	
	@Override
	public final MessageLite getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}
	
	@Override
	public final MessageLite.Builder newBuilderForType() { return new Builder(); }
	
	/**
	 * Copies only fields whose presence bits are set; the Builder's own defaults match the
	 * message's for the rest.
	 */
	@Override
	public final MessageLite.Builder toBuilder() { return new Builder().mergeGeometryData(this); }
	
	public static GeometryData getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}
	
	/**
	 * Message presence bits: 0x01 primitiveType, 0x02 name, 0x04 vertexData, 0x08 colorData, 0x10
	 * normalData. Indices have no bit and are judged by list size.
	 */
	private int bitField;
	private PrimitiveType primitiveType_;

	public final boolean hasPrimitiveType() {
	  return ((bitField & 0x00000001) == 0x00000001);
	}

	public final PrimitiveType getPrimitiveType() { return primitiveType_; }
	  
	/**
	 * Holds either a String or its UTF-8 ByteString form.
	 */
	private Object name;

	public final boolean hasName() {
	  return ((bitField & 0x00000002) == 0x00000002);
	}

	/**
	 * Decodes a ByteString on demand and caches the String only if the bytes are valid UTF-8.
	 * Otherwise each call decodes again.
	 */
	public final String getName() {
	  Object ref = name;
	  if (ref instanceof String) {
		return (String) ref;
	  } else {
		ByteString bs =
			(ByteString) ref;
		String s = bs.toStringUtf8();
		if (Internal.isValidUtf8(bs)) {
		  name = s;
		}
		return s;
	  }
	}
	/**
	 * Returns the name as UTF-8 bytes, caching the converted form.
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
	  
	private List<Integer> indices;

	public final int getIndicesCount() { return indices.size(); }

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getIndicesCount() - 1.
	 */
	public final int getIndices(int index) {
	  return indices.get(index);
	}
	
	private ByteString vertexData;
	
	public final boolean hasVertexData() {
	  return ((bitField & 0x00000004) == 0x00000004);
	}

	public final ByteString getVertexData() { return vertexData; }
	  
	private ByteString colorData;
	
	public final boolean hasColorData() {
	  return ((bitField & 0x00000008) == 0x00000008);
	}

	public final ByteString getColorData() { return colorData; }
	  
	private ByteString normalData;
	
	public final boolean hasNormalData() {
	  return ((bitField & 0x00000010) == 0x00000010);
	}

	public final ByteString getNormalData() { return normalData; }
	  
	/**
	 * -1 means not yet computed, 0 means false and 1 means true. The cache holds because presence
	 * bits never change after build.
	 */
	private byte memoizedIsInitialized = -1;
	@Override
	public final boolean isInitialized() {
	  byte isInitialized = memoizedIsInitialized;
	  if (isInitialized != -1) return isInitialized == 1;
	
	  if (!((bitField & 0x00000001) == 0x00000001)) {
		memoizedIsInitialized = 0;
		return false;
	  }
	  if (!((bitField & 0x00000002) == 0x00000002)) {
		memoizedIsInitialized = 0;
		return false;
	  }
	  memoizedIsInitialized = 1;
	  return true;
	}
	
	@Override
	public final void writeTo(CodedOutputStream output)
	                    throws IOException {
	  // Called for its side effects: it fills the size cache and, through getNameBytes, leaves
	  // name in ByteString form for the write below.
	  getSerializedSize();
	  if ((bitField & 0x00000001) == 0x00000001) {
		output.writeEnum(1, primitiveType_.getNumber());
	  }
	  if ((bitField & 0x00000002) == 0x00000002) {
		output.writeBytes(2, getNameBytes());
	  }
	// Indices are written unpacked, one field-3 tag per element, which case 24 of mergeFromStream
	// reads back.
	for (int element : indices) {
	  output.writeInt32(3, element);
	}
	  if ((bitField & 0x00000004) == 0x00000004) {
		output.writeBytes(4, vertexData);
	  }
	  if ((bitField & 0x00000008) == 0x00000008) {
		output.writeBytes(5, colorData);
	  }
	  if ((bitField & 0x00000010) == 0x00000010) {
		output.writeBytes(6, normalData);
	  }
	}
	
	private int memoizedSerializedSize = -1;
	@Override
	public final int getSerializedSize() {
	  int size = memoizedSerializedSize;
	  if (size != -1) return size;
	
	  size = 0;
	  if ((bitField & 0x00000001) == 0x00000001) {
		size += CodedOutputStream.computeEnumSize(1, primitiveType_.getNumber());
	  }
	  if ((bitField & 0x00000002) == 0x00000002) {
		size += CodedOutputStream.computeBytesSize(2, getNameBytes());
	  }
	  {
		int dataSize = 0;
		for (int element : indices) {
		  dataSize += CodedOutputStream.computeInt32SizeNoTag(element);
		}
		size += dataSize;
		// Adds one tag byte per element, since field 3 with varint type encodes as the single byte
		// 24. For indices [1, 300], the values take 1 and 2 bytes plus 2 tag bytes, adding 5. A
		// negative index takes 10 value bytes.
		size += 1 * indices.size();
	  }
	  if ((bitField & 0x00000004) == 0x00000004) {
		size += CodedOutputStream.computeBytesSize(4, vertexData);
	  }
	  if ((bitField & 0x00000008) == 0x00000008) {
		size += CodedOutputStream.computeBytesSize(5, colorData);
	  }
	  if ((bitField & 0x00000010) == 0x00000010) {
		size += CodedOutputStream.computeBytesSize(6, normalData);
	  }
	  memoizedSerializedSize = size;
	  return size;
	}
	
	@Override
	protected final Object writeReplace() throws ObjectStreamException {
	  return super.writeReplace();
	}
	
	public static Builder newBuilder() { return new Builder(); }
	
}
