package com.renvinor.style2;

/**
 * Marker for Placemark, PlacemarkGroup and their builders.
 */
public interface PlacemarkOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {}
