package app.coroutines2;

/**
 * Defines start options for coroutines builders.
 */
public enum CoroutineStart {

   DEFAULT,

   LAZY,

   ATOMIC,

   /**
    * Append new options at the end so existing ordinal() values stay put.
    */
   UNDISPATCHED;
}
