/*
 * Holds one open lot as five observable JavaFX string properties, so a view can bind to each field
 * and see every change made through the setters. Each field has a property accessor, a getter and
 * a setter, and the getter and setter both read and write through the property rather than through
 * a plain field.
 */
package de.torvito.stempeluhrmodel;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class OpenLot {
  private final StringProperty lotnumber = new SimpleStringProperty();
  /**
   * Starts with a fixed sample text instead of null, so a control bound to it shows text before
   * setDescription runs; the other four fields start null.
   */
  private final StringProperty description = new SimpleStringProperty("Maximal vierundsechzig Zeichen. Vielleicht auch ein paar mehr...");
  private final StringProperty instruction = new SimpleStringProperty();
  private final StringProperty ressource = new SimpleStringProperty();
  private final StringProperty timestamp = new SimpleStringProperty();
  
  /**
   * The property objects are final and never replaced, so bindings made on the returned property
   * keep working across every later setLotnumber call.
   */
  public final  StringProperty lotnumberProperty() { return this.lotnumber; }
  public final String getLotnumber() { return lotnumberProperty().get(); }
  public final void setLotnumber(String lotnumber) { lotnumberProperty().set(lotnumber); }
  
  public final  StringProperty descriptionProperty() { return this.description; }
  public final String getDescription() { return descriptionProperty().get(); }
  public final void setDescription(String description) { descriptionProperty().set(description); }
  
  public final  StringProperty instructionProperty() { return this.instruction; }
  public final String getInstruction() { return instructionProperty().get(); }
  public final void setInstruction(String instruction) { instructionProperty().set(instruction); }
  
  public final  StringProperty ressourceProperty() { return this.ressource; }
  public final String getRessource() { return ressourceProperty().get(); }
  public final void setRessource(String ressource) { ressourceProperty().set(ressource); }
  
  public final  StringProperty timestampProperty() { return this.timestamp; }
  public final String getTimestamp() { return timestampProperty().get(); }
  public final void setTimestamp(String timestamp) { timestampProperty().set(timestamp); }
}
