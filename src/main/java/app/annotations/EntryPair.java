package app.annotations;

import app.reader2.ScriptureReference;

// Reference entry pair
public final class EntryPair {
  // Reference entry

  public ScriptureReference first;
  // Reference entry

  public ScriptureReference second;
}
