package com.galvivo.base

/** The base of the SDK's stored data: the model objects kept in Property. */
abstract class DataModel
