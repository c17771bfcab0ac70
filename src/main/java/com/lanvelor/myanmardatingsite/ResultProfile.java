/*
 * Profile result with public text fields; ResultProfileAdapter shows them and MainActivity opens
 * profiles by Username.
 */
package com.lanvelor.myanmardatingsite;

public class ResultProfile {
    public String Username;
    public String Bio;
    public String BirthDate;
    public String Photo;
    public String Place;
}
