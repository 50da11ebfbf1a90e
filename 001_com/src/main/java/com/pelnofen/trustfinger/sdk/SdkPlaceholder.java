/*
 * Declares an empty, package-private final class that has no members.
 */
package com.pelnofen.trustfinger.sdk;

final class SdkPlaceholder {
}
