/*
 * Sustituto de la biblioteca cliente de Moodle del DIT (no publicada): solo lo que usa la entrega.
 */
package es.upm.dit.tools.moodle.client.api.model;

import java.util.List;

/**
 * Un curso de un sitio Moodle.
 */
public class MoodleCourse {

  private final String siteUrl;
  private final String id;
  private final List<Object> assignments;

  MoodleCourse(String siteUrl, String id, List<Object> assignments) {
    this.siteUrl = siteUrl;
    this.id = id;
    this.assignments = assignments;
  }

  /**
   * @param name el nombre de la tarea
   * @return la tarea, o null si el curso no la tiene
   */
  public MoodleAssignment getAssignment(String name) {
    return assignments.contains(name) ? new MoodleAssignment(siteUrl, id, name) : null;
  }
}
