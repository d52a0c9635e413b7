/*
 * Gathers one employee's clock-in state as observable JavaFX properties: eleven string fields plus
 * a list of OpenLot entries. Each field has a property accessor for binding, and a getter and
 * setter that read and write through that property, so listeners and bound controls see every
 * change. All times and durations are kept as plain strings; nothing here parses or checks their
 * format.
 */
package de.torvito.stempeluhrmodel;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UserData {
  /**
   * All eleven string properties start with a null value, unlike the list below, which starts
   * non-empty.
   */
  private final StringProperty uri = new SimpleStringProperty();
  private final StringProperty timestamp = new SimpleStringProperty();
  private final StringProperty message = new SimpleStringProperty();
  private final StringProperty accesskey = new SimpleStringProperty();
  private final StringProperty mitarbeiter = new SimpleStringProperty();
  private final StringProperty eingestempelt = new SimpleStringProperty();
  private final StringProperty ausgestempelt = new SimpleStringProperty();
  private final StringProperty pauseGestempelt = new SimpleStringProperty();
  private final StringProperty pauseEffektiv = new SimpleStringProperty();
  private final StringProperty anwesenheit = new SimpleStringProperty();
  private final StringProperty arbeitszeitEffektiv = new SimpleStringProperty();
  /**
   * The list starts with exactly one fresh OpenLot, so a new UserData reports size 1 and that
   * entry carries OpenLot's sample description. Code that fills the list keeps that placeholder
   * entry unless it clears or replaces the list.
   */
  private final ListProperty<OpenLot> openlots = new SimpleListProperty<>(FXCollections.observableArrayList(new OpenLot()));

  /**
   * Returning the property itself, not its value, lets callers bind a control or add a listener;
   * these final fields are never swapped, so such bindings last for the object's lifetime.
   */
  public final  StringProperty uriProperty() { return this.uri; }
  public final String getUri() { return uriProperty().get(); }
  public final void setUri(String uri) { uriProperty().set(uri); }
  
  public final StringProperty timestampProperty() { return this.timestamp; }
  public final String getTimestamp() { return timestampProperty().get(); }
  public final void setTimestamp(String timestamp) { timestampProperty().set(timestamp); }
  
  public final StringProperty messageProperty() { return this.message; }
  public final String getMessage() { return messageProperty().get(); }
  public final void setMessage(String message) { messageProperty().set(message); }
  
  public final StringProperty accesskeyProperty() { return this.accesskey; }
  public final String getAccesskey() { return accesskeyProperty().get(); }
  public final void setAccesskey(String accesskey) { accesskeyProperty().set(accesskey); }
  
  public final StringProperty mitarbeiterProperty() { return this.mitarbeiter; }
  public final String getMitarbeiter() { return mitarbeiterProperty().get(); }
  public final void setMitarbeiter(String mitarbeiter) { mitarbeiterProperty().set(mitarbeiter); }

  public final StringProperty eingestempeltProperty() { return this.eingestempelt; }
  public final String getEingestempelt() { return eingestempeltProperty().get(); }
  public final void setEingestempelt(String eingestempelt) { eingestempeltProperty().set(eingestempelt); }

  public final StringProperty ausgestempeltProperty() { return this.ausgestempelt; }
  public final String getAusgestempelt() { return ausgestempeltProperty().get(); }
  public final void setAusgestempelt(String ausgestempelt) { ausgestempeltProperty().set(ausgestempelt); }

  public final StringProperty pauseGestempeltProperty() { return this.pauseGestempelt; }
  public final String getPauseGestempelt() { return pauseGestempeltProperty().get(); }
  public final void setPauseGestempelt(String pauseGestempelt) { pauseGestempeltProperty().set(pauseGestempelt); }

  public final StringProperty pauseEffektivProperty() { return this.pauseEffektiv; }
  public final String getPauseEffektiv() { return pauseEffektivProperty().get(); }
  public final void setPauseEffektiv(String pauseEffektiv) { pauseEffektivProperty().set(pauseEffektiv); }

  public final StringProperty anwesenheitProperty() { return this.anwesenheit; }
  public final String getAnwesenheit() { return anwesenheitProperty().get(); }
  public final void setAnwesenheit(String anwesenheit) { anwesenheitProperty().set(anwesenheit); }

  public final StringProperty arbeitszeitEffektivProperty() { return this.arbeitszeitEffektiv; }
  public final String getArbeitszeitEffektiv() { return arbeitszeitEffektivProperty().get(); }
  public final void setArbeitszeitEffektiv(String arbeitszeitEffektiv) { arbeitszeitEffektivProperty().set(arbeitszeitEffektiv); }

  public final ListProperty<OpenLot> openlotsProperty() { return this.openlots; }
  /**
   * Returns the live wrapped list, so adding or removing lots through it is seen by listeners on
   * openlotsProperty; after setOpenlots(null) this returns null.
   */
  public final ObservableList<OpenLot> getOpenlots() { return openlotsProperty().get(); }
  /**
   * Replaces the whole wrapped list rather than copying entries into it; listeners on the property
   * see the swap, but listeners attached directly to the old list get no further changes from this
   * object.
   */
  public final void setOpenlots(ObservableList<OpenLot> openlots) { openlotsProperty().set(openlots); }
}
