/*
 * Three constants without fields or behaviour, compared by identity.
 */
package org.zenvevex.neshan.map.tools;

/**
 * The kind of a map item's geometry.
 */
public enum GeoType {
    Point,
    Line,
    Polygon
}
