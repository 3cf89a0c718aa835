/*
 * Writes protobuf wire bytes by hand with CodedOutputStream and checks that the generated style2
 * messages read them. msg encodes (field number, value) pairs; texture and model nest msg results,
 * and SpatialiteLayersTest stores these same bytes in its database. The round trip test
 * reserializes the parsed Document and demands identical bytes, so the hand-written field order
 * and encodings must match what the generated serializer writes. The last test parses a texture
 * that lacks required fields and expects the parse to fail.
 */
package com.renvinor.style2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DocumentTest {

    /** Writes fields given as (number, value) pairs: String, byte[] (a message or bytes), Integer (varint) or Float. */
    public static byte[] msg(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (int i = 0; i < fields.length; i += 2) {
            // Any value that is not a String, byte[] or Float is cast to Integer, so a Long or
            // Double throws ClassCastException.
            int n = (Integer) fields[i];
            Object v = fields[i + 1];
            // byte[] is written length-delimited, the same encoding as a nested message, which is
            // why msg results can be nested.
            if (v instanceof String) out.writeString(n, (String) v);
            else if (v instanceof byte[]) out.writeBytes(n, com.google.protobuf.ByteString.copyFrom((byte[]) v));
            else if (v instanceof Float) out.writeFloat(n, (Float) v);
            else out.writeInt32(n, (Integer) v);
        }
        // CodedOutputStream buffers, so without flush the array could miss the last fields.
        out.flush();
        return bytes.toByteArray();
    }

    /** A texture level: RGB8, size x size, trilinear, one byte per channel. */
    public static byte[] texture(String name, int size) throws IOException {
        // Pixel data is size * size * 3 zero bytes; size 4 gives 48.
        return msg(1, name, 2, 2, 3, size, 4, size, 5, msg(1, 3, 2, 2, 3, 1), 6, new byte[size * size * 3]);
    }

    /** An NML model document that uses every style2 message, its box from (0,0,0) to (10,10,5). */
    public static byte[] model() throws IOException {
        byte[] fill = msg(1, 2, 2, msg(1, 1f, 2, 0.5f, 3, 0.25f, 4, 1f), 3, "brick.jpg");
        byte[] material = msg(1, "brick", 2, 2, 4, fill);
        byte[] feature = msg(1, "walls", 2, new byte[0], 4, msg(1, "group", 2, material));
        // Field 3 written three times makes three indices, as getIndicesCount shows.
        byte[] mesh = msg(1, 4, 2, "brick", 3, 0, 3, 1, 3, 2, 4, new byte[36]);
        byte[] placemark = msg(1, "mesh", 2, msg(1, msg(1, 0f, 2, 0f, 3, 0f)), 3, mesh);
        byte[] box = msg(1, msg(1, 0f, 2, 0f, 3, 0f), 2, msg(1, 10f, 2, 10f, 3, 5f));
        // Field 1 is read back through getLayersList, 2 through getLinesList, 3 through
        // getLabelsList and 4 through getStyle.
        return msg(1, feature, 2, placemark, 3, texture("brick", 4), 4, box);
    }

    @Test
    public void documentRoundTrip() throws IOException {
        byte[] data = model();
        Document doc = Document.parseFrom(data);

        MaterialStyle material = doc.getLayersList().get(0).getPropertiesList().get(0).getItemsList().get(0);
        assertEquals("brick", material.getName());
        assertEquals(MaterialStyle.ShadingModel.LAMBERT, material.getShading());
        assertEquals("brick.jpg", material.getDiffuse().getTextureUrl());
        assertEquals(0.5f, material.getDiffuse().getColor().getGreen(), 0);
        GeometryData mesh = doc.getLinesList().get(0).getItemsList().get(0);
        assertEquals(GeometryData.PrimitiveType.TRIANGLES, mesh.getPrimitiveType());
        assertEquals(3, mesh.getIndicesCount());
        Texture texture = doc.getLabelsList().get(0);
        assertEquals(Texture.Format.RGB8, texture.getFormat());
        assertEquals(TextureParams.FilterMode.TRILINEAR, texture.getOptions().getFilter());
        assertEquals(TextureParams.WrapMode.REPEAT, texture.getOptions().getWrapS());
        assertEquals(10f, doc.getStyle().getMax().getY(), 0);

        // Byte-for-byte equal, so no field is lost, added or reordered on the way through.
        assertArrayEquals(data, doc.toByteArray());
    }

    @Test
    public void missingRequiredFieldFailsParse() throws IOException {
        try {
            // fail() is reached only if the parse accepts the incomplete texture;
            // InvalidProtocolBufferException skips it.
            Document.parseFrom(msg(3, msg(1, "brick", 3, 4)));
            fail();
        } catch (InvalidProtocolBufferException e) {
            // a texture without format and height is not initialized
        }
    }
}
