package com.renvinor.style2;

/**
 * Marker for the style2 messages and their builders.
 */
public interface FillStyleOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {}
