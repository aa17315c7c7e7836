/*
 * Declares an empty public class with no fields or methods.
 */
package com.example.VnProject.bio;

public class BioTcpHandler {
}
