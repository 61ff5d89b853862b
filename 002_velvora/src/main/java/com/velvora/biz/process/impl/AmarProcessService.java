/*
 * Declares an empty class with no fields, methods or behaviour of its own.
 */
package com.velvora.biz.process.impl;

public class AmarProcessService {

}
