/*
 * A plain holder of a user's email, names and profile URI text.
 */
package org.solredor.breathewell.lib.model;

public class UserProfile {
    public String email;
    public String displayName;
    public String firstName;
    public String lastName;
    public String profileUri;
}
