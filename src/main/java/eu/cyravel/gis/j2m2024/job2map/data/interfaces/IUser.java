/*
 * User keys prefixed "user_", plus three names, "users", "all_users" and "syncdates", that lack
 * that prefix.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IUser {
    String USER_ENABLED = "user_enabled";
    String USER_PROJECT = "user_project";
    String USER_FIRSTNAME = "user_firstname";
    String USER_LASTNAME = "user_lastname";
    String USER_ORGANIZATION = "user_organization";
    String USER_EMAIL = "user_email";

    String USER_TABLE = "users";
    String ALL_USER_TABLE = "all_users";
    String SYNC_TABLE = "syncdates";

}
