/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.renteza.cmehelper.mobile;

public final class OtaUpdateManager$$ExternalSyntheticApiModelOutline0 {
}
