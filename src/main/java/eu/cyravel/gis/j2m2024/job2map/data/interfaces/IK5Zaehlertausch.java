/*
 * Collects the table and column names for freiezaehler, zaehlertausch, zaehler_check, vp_notitzen,
 * zaehler_ablesung, notitzen, alarms and removed_zaehler. Most of these column names have no table
 * prefix, and many repeat across tables: uuid, obsolet, zaehler_nr, eichjahr, geom, tour, retry
 * and project. SQL that joins these tables must therefore qualify such columns with the table
 * name. Every table except alarms, zaehler_ablesung and removed_zaehler has its own sync status
 * column with a distinct prefix.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IK5Zaehlertausch {

    //Freie Zaehler
    String WZ_TABLE = "freiezaehler";
    String WZ_UUID = "uuid";
    String WZ_ZAEHLER_NR = "zaehler_nr";
    String WZ_STELLEN = "stellen";
    String WZ_DURCHFLUSS = "durchfluss";
    String WZ_EICHINTERVALL = "eichintervall";
    String WZ_EICHJAHR = "eichjahr";
    String WZ_FABRIKAT = "fabrikat";
    String WZ_OBSOLET = "obsolet";
    /**
     * This table's project column is wz_project, while zaehlertausch and zaehler_check both use
     * plain project.
     */
    String WZ_PROJECT = "wz_project";
    String WZ_SYNC_STATUS = "wz_sync_status";


    //Zaehlertausch
    String ZT_TABLE = "zaehlertausch";
    /**
     * Same value as WZ_UUID and the other uuid columns in this file.
     */
    String ZT_UUID = "uuid";
    String ZT_V_ID = "v_id";
    String ZT_ADRESSE = "adresse";
    String ZT_NAME = "name";
    String ZT_GEBUHREN_ID = "gebuehren_id";
    String ZT_BESCHREIBUNG = "bezeichnung";
    String ZT_UPDATED_BY = "zt_updated_by";
    String ZT_GEOM = "geom";
    String ZT_NEW_GEOM = "geom_neu";
    String ZT_PROTOKOLL = "t_protokoll";
    String ZT_PROTOKOLL_EMAIL = "t_protokoll_email";
    String ZT_DS_PROTOKOLL = "t_ds_protokoll";

    String ZT_ZAEHLER_NR = "zaehler_nr";
    String ZT_STELLEN = "stellen";
    String ZT_DURCHFLUSS = "durchfluss";
    String ZT_EICHJAHR = "eichjahr";
    String ZT_FUNK = "funkzaehler";
    String ZT_INFO = "info";
    String ZT_GEDATUM = "geburtsdatum";
    String ZT_KONTAKTE = "kontakte";
    String ZT_KONTONUMMER = "kontonummer";
    String ZT_DATENSCHUTZ = "datenschutz";
    String ZT_SYNC_STATUS = "zt_sync_status";

    /**
     * Holds wz_saved even though it belongs to the zaehlertausch group; zaehler_check uses
     * c_saved.
     */
    String ZT_SAVED = "wz_saved";
    /**
     * Zaehler_nr, stellen, durchfluss and eichjahr each appear twice in this table, once plain and
     * once with t_, as separate columns.
     */
    String ZT_T_DATUM = "t_datum";
    String ZT_T_ZAEHLER_NR = "t_zaehler_nr";
    String ZT_T_STELLEN = "t_stellen";
    String ZT_T_DURCHFLUSS = "t_durchfluss";
    String ZT_T_EICHJAHR = "t_eichjahr";
    String ZT_T_BAUJAHR = "t_baujahr";
    String ZT_T_FUNK = "t_funk";
    String ZT_T_TERMIN = "t_termin";
    String ZT_T_ANFANGSSTAND = "t_anfangsstand";
    String ZT_T_ENDSTAND = "t_endstand";
    String ZT_BILD_ALT = "bild_wz_alt";
    String ZT_BILD_NEU = "bild_wz_neu";
    String ZT_T_NAME = "t_name";
    String ZT_LETZTER_STAND = "letzter_stand";
    String ZT_LETZTE_ABLESUNG = "letzte_ablesung";
    String ZT_OBSOLET = "obsolet";
    String ZT_CUSTOM = "custom";
    String ZT_N_EICHUNG = "n_eichung";

    String ZT_RETRY = "retry";
    String ZT_PROJECT = "project";
    /**
     * Has the same value as C_BILD_SITUATION.
     */
    String ZT_BILD_UEBERSICHT = "bild_situation";
    String ZT_BILD_DOKUMENT = "bild_dokument";

    /**
     * These overwrite columns match the name, adresse and zaehler_nr columns above.
     */
    String ZT_OVERWRITE_NAME = "overwrite_name";
    String ZT_OVERWRITE_ADRESSE = "overwrite_adresse";
    String ZT_OVERWRITE_ZAEHLER_NR = "overwrite_zaehler_nr";
    String ZT_TOUR = "tour";
    String ZT_Z_CHECK = "z_check";



    //Zaehlercheck Tabelle
    String C_TABLE = "zaehler_check";
    String C_UUID = "uuid";
    String C_V_ID = "v_id";
    String C_ZAEHLER_NR = "zaehler_nr";
    String C_NAME = "name";
    String C_ADRESSE = "adresse";
    String C_GEBUHREN_ID = "gebuehren_id";
    String C_AUFGABE = "aufgabe";
    String C_EICHJAHR = "eichjahr";
    String C_DURCHFLUSS = "durchfluss";
    String C_FUNK = "funkablesung";
    String C_TERMIN = "termin";
    String C_LETZTER_STAND = "letzter_stand";
    String C_LETZTE_ABLESUNG = "letzte_ablesung";
    String C_JAHRESVERBRAUCH = "jahresverbrauch";
    String C_MITTEL = "verbrauch_mittel";
    String C_ABWEICHUNG = "verbrauch_abweichung";
    String C_OBSOLET = "obsolet";
    String C_PROJECT = "project";

    String C_BILD_ABLESUNG = "bild_ablesung";
    String C_A_PERIODE = "a_periode";
    String C_A_DATUM = "a_datum";
    String C_A_ENDSTAND = "a_endstand";
    String C_A_NAME = "a_name";
    String C_GEDATUM = "geburtsdatum";
    String C_KONTAKTE = "kontakte";
    String C_KONTONUMMER = "kontonummer";
    String C_MASSNAHME = "massnahme";
    String C_INFO = "info";
    String C_A_ZAELER_NR_FALSCH = "zaehler_nr_falsch";
    String C_SYNC_STATUS = "c_sync_status";
    String C_SAVED = "c_saved";
    String C_BILD_SITUATION = "bild_situation";
    String C_GEOM = "geom";
    String C_GEOM_NEU = "geom_neu";
    String C_TOUR = "tour";
    String C_RETRY = "retry";

    //Notitzen
    String K_TABLE = "vp_notitzen";
    String K_UUID = "uuid";
    String K_GEBUEHREN_ID = "gebuehren_id";
    String K_WATERLOO_ID = "waterloo_id";
    String K_V_ID = "v_id";
    String K_ZAEHLER_NR = "zaehler_nr";
    /**
     * Holds n_name, not the plain name used in other tables here.
     */
    String K_NAME = "n_name";
    String K_DATUM = "datum";
    String K_INFO = "info";
    String K_QUELLE = "quelle";
    String K_PFAD = "pfad";
    String K_BILD = "bild";
    String K_LINK = "link";
    String K_EICHJAHR = "eichjahr";
    String K_SYNC_STATUS = "k_sync_status";
    String K_UPDATED_BY = "k_updated_by";
    String K_GIS_UUID = "gis_uuid";

    //Ablesung
    String A_TABLE = "zaehler_ablesung";

    //Notitzen 2
    String N_TABLE = "notitzen";
    String N_UUID = "uuid";
    String N_T_UUID = "t_uuid";
    String N_DATUM = "notitz_datum";
    String N_NAME = "notitz_name";
    String N_TYPE = "notitz_type";
    String N_NOTITZ = "notitz";
    String N_OBSOLET = "obsolet";
    String N_SYNC_STATUS = "n_sync_status";

    //Alarm Tabelle
    String ALARM_TABLE = "alarms";
    /**
     * Every alarm column starts with alarm_. The table has both an alarm_id and an alarm_uuid
     * column.
     */
    String ALARM_ID = "alarm_id";
    String ALARM_UUID = "alarm_uuid";
    String ALARM_PROJECT = "alarm_project";
    String ALARM_TOPIC = "alarm_topic";
    String ALARM_OBJECT = "alarm_object";
    String ALARM_MESSAGE = "alarm_message";
    String ALARM_TIME = "alarm_time";

    //RZ Tabelle
    String RZ_TABLE = "removed_zaehler";
    /**
     * Only a uuid column is named for this table.
     */
    String RZ_UUID = "uuid";
}
