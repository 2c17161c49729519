/*
 * Declares a class with no fields or methods.
 */
package com.cyvivio.server.utils;

public class CopySetupController {
}
