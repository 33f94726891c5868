/*
 * Supplies the SQL text for creating each table of the content management schema on HSQLDB, by
 * overriding Installer's getters with one method per table. Each getter returns a fixed string
 * built from literals, with no parameters or state. Table and column names are double-quoted
 * throughout. Under standard SQL, quoting keeps them lowercase and case-sensitive, so any
 * statement that later reads these tables must quote them the same way. Index definitions are
 * written inline inside the CREATE TABLE strings, or for acl as a second statement in the same
 * string, and createIndexes does nothing. The connection and properties go straight to the
 * Installer constructor, and this class holds no state of its own.
 */
package com.velsanor.cms.install;

import java.sql.Connection;
import java.util.Properties;

// ---------------------------------------------------------------------------
public class HSQLInstaller extends Installer {

  // -------------------------------------------------------------------------
  public HSQLInstaller(Connection con, Properties props) {
    // Hands the connection and properties to Installer unchanged; nothing in this class reads them
    // again, since every other method returns a constant string.
    super(con, props);
  }

  // -------------------------------------------------------------------------
  @Override
  public void createIndexes() throws InstallationException {
    // No separate index creation step for HSQLDB.
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_acl() {
    // Unlike the other getters, this string holds two statements separated by a semicolon: the
    // table, then a CREATE UNIQUE INDEX on group, resource class and resource id. Because group_id
    // and rsc_id are nullable, standard SQL uniqueness treats rows with a null in them as
    // distinct, so only rows with all three values present are blocked as duplicates. Example: two
    // rows with the same rsc_class and rsc_id but a null group_id are both accepted.
    return "CREATE TABLE \"acl\" ("
      + "\"acl_id\" bigint(20) not null, "
      + "\"group_id\" varchar(50) , "
      + "\"rsc_class\" varchar(200) NOT NULL , "
      + "\"rsc_id\" varchar(50) , "
      + "\"role_id\" varchar(50) NOT NULL, primary key (\"acl_id\")); "
      + "CREATE UNIQUE INDEX \"group_id\" ON \"acl\" "
      + "(\"group_id\",\"rsc_class\",\"rsc_id\") ";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_ad() {
    // Start, end and audit times are bigint numbers, not SQL date types, so range checks compare
    // integers. The unique index on name makes ad names unique across all applications, not per
    // application: two ads with one name under different application ids are rejected. The
    // start_date index leads with start_date, so it serves filters on the start alone or on both
    // columns, but not on end_date alone.
    return "CREATE TABLE \"cms_ad\" ("
      + " \"ad_id\" bigint(20) NOT NULL, \"ad_group\" bigint(20) NOT NULL, "
      + "\"end_date\" bigint(20) , \"start_date\" bigint(20) , "
      + "\"name\" varchar(100) NOT NULL , "
      + "\"description\" text NOT NULL, \"last_modified\" bigint(20) NOT NULL, "
      + "\"target_url\" varchar(255) NOT NULL , \"media_asset\" bigint(20) , "
      + "\"last_modified_by\" varchar(100) , \"created\" bigint(20) NOT NULL, "
      + "\"created_by\" varchar(100) , "
      + "\"clicks\" int(11) NOT NULL, \"impressions\" int(11) NOT NULL , "
      + "\"application\" bigint(20) NOT NULL , PRIMARY KEY  (\"ad_id\"), "
      + "UNIQUE INDEX \"name\" (\"name\"), UNIQUE INDEX \"ad_id\" "
      + "(\"ad_id\",\"last_modified\"), INDEX \"start_date\" "
      + "(\"start_date\",\"end_date\"), INDEX \"app_idx_key\" (\"application\"), "
      + "INDEX \"ad_group\" (\"ad_group\"), INDEX \"target_url\" "
      + "(\"target_url\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_ad_group() {
    // Ad group names are unique table-wide through the name index, while storage and
    // application_id get plain indexes. The unique pair (ad_group_id, last_modified) adds no
    // constraint beyond the primary key, but it lets a lookup on id and timestamp be answered from
    // that index.
    return "CREATE TABLE \"cms_ad_group\" ("
      + " \"ad_group_id\" bigint(20) NOT NULL , \"name\" varchar(100) NOT NULL , "
      + "\"storage\" bigint(20) , \"application_id\" bigint(20) NOT NULL , "
      + "\"last_modified\" bigint(20) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , \"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) , PRIMARY KEY  (\"ad_group_id\"), "
      + "UNIQUE INDEX \"name\" (\"name\"), UNIQUE INDEX \"ad_ts_idx\" "
      + "(\"ad_group_id\",\"last_modified\"), INDEX \"storage\" "
      + "(\"storage\"), INDEX \"ad_app_idx\" (\"application_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_application() {
    // Holds one row per application, and the name is unique. The version is split into four
    // varchar(5) parts, so each part is limited to five characters. access_control and
    // authentication are required strings of up to 255 characters, while url and license_key are
    // unbounded nullable text.
    return "CREATE TABLE \"application\" ("
      + " \"application_id\" bigint(20) NOT NULL , \"name\" varchar(100) NOT NULL , "
      + "\"url\" text, \"small_icon\" bigint(20) , \"large_icon\" bigint(20) , "
      + "\"web_site\" bigint(20) , \"access_control\" varchar(255) NOT NULL, "
      + "\"authentication\" varchar(255) NOT NULL, "
      + "\"last_modified\" bigint(20) NOT NULL , \"vendor\" int(11) NOT NULL , "
      + "\"major_version\" varchar(5) , \"minor_version\" varchar(5) , "
      + "\"subminor_version\" varchar(5) , \"build_version\" varchar(5) , "
      + "\"license_key\" text, \"medium_icon\" bigint(20) , PRIMARY KEY  (\"application_id\"), "
      + "UNIQUE INDEX \"name\" (\"name\"), INDEX \"web_site\" (\"web_site\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_application_group() {
    // Links user groups to applications; the unique (application_id, group_id) index lets a group
    // be attached to a given application only once. admin and notifications are required
    // single-character flags, and the (application_id, admin) index serves listing one
    // application's groups filtered by that flag.
    return "CREATE TABLE \"application_group\" " +
           "(\"application_group_id\" BIGINT NOT NULL PRIMARY KEY, " +
           "\"application_id\" BIGINT NOT NULL, " +
           "\"group_id\" VARCHAR(50) NOT NULL, " +
           "\"admin\" CHAR(1) NOT NULL, " +
           "\"notifications\" CHAR(1) NOT NULL, " +          
           "INDEX ( \"application_id\", \"admin\" ), " +
           "INDEX ( \"notifications\" ), " +
           "UNIQUE INDEX ( \"application_id\", \"group_id\" ) " +
           ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_authentication() {
    // logged_out is the only nullable column, so a row may exist without a logout time while every
    // other value must be present. Two indexes cover token: (principal, token) serves lookups that
    // know both, and (token) serves a token-only search, which the composite cannot serve from its
    // second column.
    return "CREATE TABLE \"authentication\" " +
           "(\"authentication_id\" BIGINT NOT NULL PRIMARY KEY, " +
           "\"logged_in\" BIGINT NOT NULL, " +
           "\"logged_out\" BIGINT, " +
           "\"principal\" VARCHAR(50) NOT NULL, " +
           "\"session\" BIGINT NOT NULL, " +
           "\"token\" VARCHAR(255) NOT NULL, " +
           "INDEX ( \"principal\", \"token\" ), " +
           "INDEX ( \"token\" ) " +
           ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_campaign() {
    // Unlike most tables here, the key campaign_id is a varchar(50) rather than a bigint.
    // campaign_code and name are each unique across the table, so a second campaign with an
    // existing code fails even if its name differs. conversions and responses are required int
    // columns with no default, so an insert must supply values such as 0.
    return "CREATE TABLE \"campaign\" ("
      + " \"campaign_id\" varchar(50) NOT NULL , \"campaign_code\" varchar(255) NOT NULL , "
      + "\"landing_page\" bigint(20) NOT NULL , \"active\" char(1) NOT NULL , "
      + "\"target_url\" varchar(255) , \"name\" varchar(100) NOT NULL , "
      + "\"last_modified\" bigint(20) NOT NULL , "
      + "\"application\" bigint(20) NOT NULL , "
      + "\"campaign_group\" bigint(20) NOT NULL , "
      + "\"conversion_page\" bigint(20) , "
      + "\"conversions\" int(11) NOT NULL , "
      + "\"responses\" int(11) NOT NULL , "
      + "\"created\" bigint(20) NOT NULL, "
      + "\"last_modified_by\" varchar(100) , "
      + "\"created_by\" varchar(100) , "
      + "\"medium\" varchar(100) NOT NULL, "
      + "\"shared\" char(1) NOT NULL , PRIMARY KEY  (\"campaign_id\"), "
      + "UNIQUE INDEX \"match_url\" (\"campaign_code\"), "
      + "UNIQUE INDEX \"timestamp\" (\"campaign_id\",\"last_modified\"), "
      + "UNIQUE INDEX \"name_idx\" (\"name\"), "
      + "INDEX \"active\" (\"active\"), "
      + "INDEX \"landing_page\" (\"landing_page\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_campaign_group() {
    // base_url is limited to 50 characters, shorter than most text columns here. The unique
    // (campaign_group_id, application) pair is already implied by the primary key on
    // campaign_group_id. name has only a plain index, so two groups may share a name.
    return "CREATE TABLE \"campaign_group\" ("
      + " \"campaign_group_id\" bigint(20) NOT NULL , "
      + "\"application\" bigint(20) NOT NULL , \"last_modified\" bigint(20) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , \"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) , \"base_url\" varchar(50) NOT NULL , "
      + "\"name\" varchar(100) NOT NULL , "
      + "\"session_attributes\" varchar(255) NOT NULL , "
      + "\"url_attributes\" varchar(255) NOT NULL , "
      + "PRIMARY KEY  (\"campaign_group_id\"), "
      + "UNIQUE INDEX \"campaign_group_id\" (\"campaign_group_id\",\"application\"), "
      + "INDEX \"name\" (\"name\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_cms_action() {
    // Action names are unique table-wide. error_redirect and redirect_page are nullable bigint
    // columns, and redirect_url, redirect_fields and redirect_parameters are nullable text. is_ssl
    // and active are required flags while can_get and can_post may be null. The second unique
    // index leads with last_modified, so scans filtered or ordered by modification time can use
    // it.
    return "CREATE TABLE \"cms_action\" ("
      + " \"action_id\" bigint(20) NOT NULL , \"name\" varchar(100) NOT NULL ,"
      + " \"action_class\" varchar(255) NOT NULL , "
      + "\"error_redirect\" bigint(20) , \"redirect_page\" bigint(20) , "
      + "\"redirect_url\" text, \"redirect_fields\" text, "
      + "\"redirect_parameters\" text, "
      + "\"is_ssl\" char(1) NOT NULL , \"can_get\" char(1) , "
      + "\"can_post\" char(1) , \"application\" bigint(20) NOT NULL , "
      + "\"last_modified\" bigint(20) NOT NULL , \"active\" char(1) NOT NULL , "
      + "PRIMARY KEY  (\"action_id\"), "
      + "UNIQUE INDEX \"action_name_idx\" (\"name\"), "
      + "UNIQUE INDEX \"cms_action_lm_idx\" (\"last_modified\",\"action_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_cms_action_error() {
    // Maps an action and an exception string to a target id. The unique (action_id, exception)
    // index allows one target per exception string for each action. exception is capped at 255
    // characters.
    return "CREATE TABLE \"cms_action_error\" ("
      + " \"action_id\" bigint(20) NOT NULL , "
      + "\"exception\" varchar(255) NOT NULL , "
      + "\"target\" bigint(20) NOT NULL , "
      + "UNIQUE INDEX \"cms_act_err_idx\" (\"action_id\",\"exception\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_cms_action_field() {
    // Declares no primary key or index, so nothing at table level stops two field rows with the
    // same action_id and name. minimum and maximum are nullable bigint columns, while required,
    // is_list and is_multi_valued are required single-character flags.
    return "CREATE TABLE \"cms_action_field\" ("
      + " \"action_id\" bigint(20) NOT NULL , \"name\" varchar(100) NOT NULL , "
      + "\"field_type\" varchar(100) NOT NULL , \"required\" char(1) NOT NULL , "
      + "\"minimum\" bigint(20) , \"maximum\" bigint(20) , \"null_value\" text, "
      + "\"is_list\" char(1) NOT NULL , \"is_multi_valued\" char(1) NOT NULL "
      + " );";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_cms_action_parameter() {
    // Stores name/value pairs per action. The unique (action_id, name) index allows one value per
    // name for each action, and value itself may be null.
    return "CREATE TABLE \"cms_action_parameter\" ("
      + " \"action_id\" bigint(20) NOT NULL , "
      + "\"name\" varchar(100) NOT NULL , \"value\" text, "
      + "UNIQUE INDEX \"cms_action_param_idx\" (\"action_id\",\"name\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_content() {
    // Content names are unique and capped at 50 characters; source is longtext, while synopsis and
    // INDEXwords are required text. last_modified is nullable here, unlike most tables, so the
    // unique (content_id, last_modified) index may hold rows with a null timestamp. The (vendor,
    // environment) index serves filters on vendor alone or on both columns.
    return "CREATE TABLE \"content\" ("
      + " \"content_id\" bigint(20) NOT NULL , \"content_type\" bigint(20) NOT NULL , "
      + "\"description\" varchar(255) NOT NULL , "
      + "\"long_title\" varchar(255) NOT NULL , "
      + "\"short_title\" varchar(100) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , "
      + "\"source\" longtext NOT NULL, "
      + "\"synopsis\" text NOT NULL, "
      + "\"last_modified\" bigint(20) , "
      + "\"INDEXwords\" text NOT NULL, \"script\" varchar(50) , "
      + "\"vendor\" int(11) NOT NULL , \"environment\" int(10) NOT NULL , "
      + "PRIMARY KEY  (\"content_id\"), "
      + "UNIQUE INDEX \"name\" (\"name\"), "
      + "UNIQUE INDEX \"content_id\" (\"content_id\",\"last_modified\"), "
      + "INDEX \"content_type\" (\"content_type\"), "
      + "INDEX \"vendor\" (\"vendor\",\"environment\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_content_translation() {
    // Holds one translated value per content item, attribute, language and country; the
    // four-column primary key rejects a second row with the same combination. language and country
    // are two characters each and both required, so every row must carry a country value.
    return "CREATE TABLE \"content_translation\" ("
      + " \"content_id\" bigint(20) NOT NULL , "
      + "\"attribute\" varchar(50) NOT NULL , "
      + "\"language\" varchar(2) NOT NULL , \"country\" varchar(2) NOT NULL , "
      + "\"translation\" longtext NOT NULL, PRIMARY KEY  (\"content_id\",\"attribute\","
      + "\"language\",\"country\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_content_type() {
    // Templates are stored inline as required longtext. Unlike content, the type name carries no
    // unique index, so two content types may share a name. application is indexed for
    // per-application listing.
    return "CREATE TABLE \"content_type\" ("
      + " \"content_type_id\" bigint(20) NOT NULL , \"name\" varchar(50) NOT NULL , "
      + "\"description\" varchar(255) NOT NULL , "
      + "\"template\" longtext NOT NULL, \"last_modified\" bigint(20) NOT NULL , "
      + "\"dynamic\" char(1) NOT NULL , \"application\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"content_type_id\"), "
      + "UNIQUE INDEX \"content_type_id\" (\"content_type_id\",\"last_modified\"), "
      + "UNIQUE INDEX \"content_type_id_2\" (\"content_type_id\","
      + "\"last_modified\"), INDEX \"application\" (\"application\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_content_type_translation() {
    // Keyed like the other translation tables by id, attribute, language and country, but
    // translation is text rather than longtext. A second row for the same type id, attribute,
    // language and country breaks the primary key.
    return "CREATE TABLE \"content_type_translation\" ("
      + " \"content_type_id\" bigint(20) NOT NULL , "
      + "\"attribute\" varchar(50) NOT NULL , \"language\" varchar(2) NOT NULL , "
      + "\"country\" varchar(2) NOT NULL , \"translation\" text NOT NULL, "
      + "PRIMARY KEY  (\"content_type_id\","
      + "\"attribute\",\"language\",\"country\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_credentials() {
    // No primary key is declared, so a principal may have several credential rows. The (principal,
    // password) index serves lookups that match on both columns or on principal alone. changed_by
    // is optional, while changed_date must be given as a bigint.
    return "CREATE TABLE \"credentials\" " +
         "( \"principal\" VARCHAR(50) NOT NULL, " +
         "\"changed_by\" VARCHAR(50), " +
         "\"changed_date\" BIGINT NOT NULL, " +
         "\"password\" VARCHAR(255) NOT NULL, " +
         "INDEX ( \"principal\", \"password\" ) " +
         ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_dsn_attribute() {
    // Holds attribute values for any owner, named by a class string and an id string. No
    // uniqueness is declared, so one owner may have several rows for the same name; value_order is
    // a required int that can tell them apart by position. dsn_attribute_lookup serves fetching
    // all values of one owner, and dsn_attribute_join covers the same three columns that
    // dsn_attribute_type keys on.
    return "CREATE TABLE \"dsn_attribute\" ("
      + " \"type_class\" varchar(155) NOT NULL , "
      + "\"type_id\" varchar(80) NOT NULL , \"owner_class\" varchar(155) NOT NULL , "
      + "\"owner_id\" varchar(80) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , \"language\" varchar(2) , "
      + "\"country\" varchar(2) , \"value_order\" int(11) NOT NULL , "
      + "\"text_value\" longtext, "
      + "INDEX \"dsn_attribute_lookup\" (\"owner_class\",\"owner_id\"), "
      + "INDEX \"dsn_attribute_join\" (\"type_class\",\"type_id\",\"name\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_dsn_attribute_type() {
    // The unique (type_class, type_id, name) index allows each attribute name once per type.
    // required, multi_valued and multi_lingual are required single-character flags, data_type is
    // limited to 20 characters, and type_parameters is optional.
    return "CREATE TABLE \"dsn_attribute_type\" ("
      + " \"type_class\" varchar(155) NOT NULL , \"type_id\" varchar(80) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , \"data_type\" varchar(20) NOT NULL , "
      + "\"required\" char(1) NOT NULL , "
      + "\"multi_valued\" char(1) NOT NULL , \"multi_lingual\" char(1) NOT NULL , "
      + "\"type_parameters\" varchar(255) , "
      + "UNIQUE INDEX \"dsn_attribute_type_pkidx\" (\"type_class\",\"type_id\","
      + "\"name\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_dsn_translation() {
    // owner_class and country may both be null, and the unique index spans all five columns. Under
    // standard SQL uniqueness, rows where owner_class or country is null do not count as
    // duplicates of each other, so the index only blocks repeats in which all five values are
    // present.
    return "CREATE TABLE \"dsn_translation\" ("
      + " \"owner_class\" varchar(100) , "
      + "\"owner_id\" varchar(100) NOT NULL , \"attribute\" varchar(100) NOT NULL , "
      + "\"language\" varchar(2) NOT NULL , \"country\" varchar(2) , "
      + "\"translation\" text, "
      + "UNIQUE INDEX \"xlat_idx\" (\"owner_class\",\"owner_id\",\"attribute\","
      + "\"language\",\"country\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_feed() {
    // The unique (url, filter) index allows the same url once per distinct filter value. Example:
    // one url stored with two different filter strings gives two accepted rows, but a third row
    // repeating either pair fails. url and filter are both capped at 150 characters.
    return "CREATE TABLE \"feed\" ( \"feed_id\" BIGINT NOT NULL, " +
           "\"name\" varchar(100) NOT NULL, " +
           "\"application\" bigint(20) NOT NULL, " +
           "\"default_weight\" int NOT NULL, " +
           "\"category\" varchar(100) NOT NULL, " +
           "\"entity\" varchar(100) NOT NULL, " +
           "\"feed_parser\" TEXT NOT NULL, " +
           "\"filter\" VARCHAR(150) NOT NULL, " +
           "\"frequency\" INT NOT NULL, " +
           "\"item_parser\" VARCHAR(255), " +
           "\"link\" VARCHAR(255) NOT NULL, " +
           "\"logo\" BIGINT(20), " +
           "\"url\" VARCHAR(150) NOT NULL, " +
           "PRIMARY KEY ( \"feed_id\" ), " +
           "UNIQUE INDEX ( \"url\", \"filter\" ), " +
           "INDEX ( \"category\" ), " +
           "INDEX ( \"application\" ) " +
           ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_group_profile() {
    // No key on group_id is declared, so the table itself does not prevent several rows per group.
    // admin, shared and notifications are required single-character flags, and only shared and
    // notifications are indexed.
    return "CREATE TABLE \"group_profile\" " +
           "( \"group_id\" varchar(50) NOT NULL , " +
           "\"admin\" char(1) NOT NULL,  " +
           "\"shared\" char(1) NOT NULL,  " +
           "\"notifications\" char(1) NOT NULL,  " + 
           "INDEX ( \"shared\" ), " +
           "INDEX ( \"notifications\" ) " +
           ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_label() {
    // Labels are keyed by label_id, and the unique (form, field) index allows at most one label
    // per field name within each form.
    return "CREATE TABLE \"label\" ("
      + " \"label_id\" bigint(20) NOT NULL , \"form\" bigint(20) NOT NULL , "
      + "\"field\" varchar(100) NOT NULL , PRIMARY KEY  (\"label_id\"), "
      + "UNIQUE INDEX \"form\" (\"form\",\"field\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_layout_stylesheet() {
    // The composite primary key allows one stylesheet per layout and theme pair, so a layout may
    // have several rows, one for each theme.
    return "CREATE TABLE \"layout_stylesheet\" ("
      + " \"layout_id\" bigint(20) NOT NULL , "
      + "\"theme_id\" bigint(20) NOT NULL , \"stylesheet_id\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"layout_id\",\"theme_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_layout_template() {
    // Each (layout_id, display_order) slot holds exactly one template, so display_order values
    // cannot repeat within a layout. template_id is only indexed, so the same template may fill
    // several slots; the index serves finding the layouts that use a given template.
    return "CREATE TABLE \"layout_template\" ("
      + " \"layout_id\" bigint(20) NOT NULL , "
      + "\"display_order\" int(11) NOT NULL , "
      + "\"template_id\" bigint(20) NOT NULL , PRIMARY KEY  (\"layout_id\","
      + "\"display_order\"), INDEX \"layout_tpl_idx\" (\"template_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_link() {
    // No key or index is declared, so the table itself does not enforce a single row per link_id.
    // page_id and url are both nullable, while available and navigable are required flags.
    return "CREATE TABLE \"link\" ( "
      + " \"link_id\" bigint(20) NOT NULL , "
      + "\"page_id\" bigint(20) , \"url\" text, \"title\" varchar(100) , "
      + "\"description\" varchar(255) , "
      + "\"synopsis\" text, "
      + " \"available\" char(1) NOT NULL , "
      + "\"navigable\" char(1) NOT NULL "
      + " );";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_media() {
    // Each row is one media version keyed by version_id. media_vnum_idx keeps version_number
    // unique within a content_id, and media_name_idx keeps it unique within a media_type and
    // INDEX_name pair. Example: storing version 2 twice for the same content_id fails, while
    // version 2 under a different content_id is accepted. language is required but country may be
    // null.
    return "CREATE TABLE \"media\" ("
      + " \"version_id\" bigint(20) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , "
      + "\"description\" varchar(255) NOT NULL , "
      + "\"extension\" varchar(5) NOT NULL , "
      + "\"language\" varchar(2) NOT NULL , \"country\" varchar(2) , "
      + "\"media_group\" bigint(20) NOT NULL , "
      + "\"size\" bigint(20) NOT NULL , "
      + "\"height\" int(10) NOT NULL , "
      + "\"width\" int(10) NOT NULL , \"INDEX_name\" varchar(50) NOT NULL , "
      + "\"encrypted\" char(1) NOT NULL , "
      + "\"application\" bigint(20) NOT NULL , "
      + "\"activation\" bigint(20) , "
      + "\"expiration\" bigint(20) , "
      + "\"state\" varchar(20) NOT NULL, "
      + "\"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) ,  "
      + "\"mime_type\" varchar(100) NOT NULL, "
      + "\"content_id\" bigint(20) NOT NULL , \"version_number\" int(11) NOT NULL , "
      + "\"media_type\" varchar(20) NOT NULL, "
      + "\"version_notes\" text NOT NULL, "
      + "PRIMARY KEY  (\"version_id\"), "
      + "UNIQUE INDEX \"media_vnum_idx\" (\"content_id\",\"version_number\"), "
      + "UNIQUE INDEX \"media_name_idx\" (\"media_type\",\"INDEX_name\","
      + "\"version_number\"), "
      + "INDEX \"media_group\" (\"media_group\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_media_content() {
    // version_id is the whole primary key, so each version_id has at most one longblob row, and a
    // second blob for the same version_id is rejected.
    return "CREATE TABLE \"media_content\" ("
      + " \"version_id\" bigint(20) NOT NULL , "
      + "\"content\" longblob NOT NULL, PRIMARY KEY  (\"version_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_media_group() {
    // Media group names are unique across all applications, not per application, and media_type is
    // limited to 20 characters. shared is a required single-character flag, and application is
    // indexed for per-application listing.
    return "CREATE TABLE \"media_group\" ("
      + " \"media_group_id\" bigint(20) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , \"last_modified\" bigint(20) NOT NULL , "
      + "\"application\" bigint(20) NOT NULL , \"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) , "
      + "\"last_modified_by\" varchar(100) , "
      + "\"shared\" char(1) NOT NULL , "
      + "\"media_type\" varchar(20) NOT NULL , "
      + "PRIMARY KEY  (\"media_group_id\"), "
      + "UNIQUE INDEX \"name\" (\"name\"), "
      + "UNIQUE INDEX \"media_group_id\" (\"media_group_id\","
      + "\"last_modified\"), "
      + "INDEX \"application\" (\"application\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_media_version() {
    // With media_id as the sole primary key, each media_id maps to exactly one version_id row.
    // version_id itself is not unique, so several media ids may point at the same version.
    return "CREATE TABLE \"media_version\" ("
      + " \"media_id\" bigint(20) NOT NULL , "
      + "\"version_id\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"media_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_menu() {
    // The (menu_id, link_number) key gives each position in a menu one link. Example: menu 7 may
    // hold link_number 0 and 1, but a second row for menu 7 with link_number 1 is rejected; the
    // same link_id may still appear at several positions.
    return "CREATE TABLE \"menu\" ("
      + " \"menu_id\" bigint(20) NOT NULL , "
      + "\"link_number\" int(10) NOT NULL , "
      + "\"link_id\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"menu_id\",\"link_number\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_menu_translation() {
    // Same shape as the other translation tables: one required text translation per menu,
    // attribute, language and country.
    return "CREATE TABLE \"menu_translation\" ("
      + " \"menu_id\" bigint(20) NOT NULL , "
      + "\"attribute\" varchar(50) NOT NULL , "
      + "\"language\" varchar(2) NOT NULL , \"country\" varchar(2) NOT NULL , "
      + "\"translation\" text NOT NULL, "
      + "PRIMARY KEY  (\"menu_id\",\"attribute\",\"language\",\"country\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_page() {
    // Page names are unique across the table and limited to 50 characters. content_id, parent_id
    // and menu_id may be null, so a page can be stored without content, parent or menu.
    // page_type_id, approved, encrypted, syndicated and for_campaigns are required. The (vendor,
    // environment) index matches the ones on content and template.
    return "CREATE TABLE \"page\" ("
      + " \"page_id\" bigint(20) NOT NULL , "
      + "\"content_id\" bigint(20) , "
      + "\"parent_id\" bigint(20) , \"name\" varchar(50) NOT NULL , "
      + "\"short_title\" varchar(75) , \"long_title\" varchar(150) , "
      + "\"description\" varchar(255) , \"synopsis\" text, \"menu_id\" bigint(20) , "
      + "\"page_type_id\" bigint(20) NOT NULL , "
      + "\"INDEXwords\" text, \"last_modified\" bigint(20) NOT NULL , "
      + "\"approved\" char(1) NOT NULL , \"approver\" bigint(20) , "
      + "\"encrypted\" char(1) NOT NULL , \"vendor\" int(11) NOT NULL , "
      + "\"environment\" int(11) NOT NULL , \"syndicated\" char(1) NOT NULL , "
      + "\"for_campaigns\" char(1) NOT NULL, PRIMARY KEY  (\"page_id\"), "
      + "UNIQUE INDEX \"name\" (\"name\"), INDEX \"parent_id\" (\"parent_id\"), "
      + "INDEX \"page_type_id\" (\"page_type_id\"), "
      + "INDEX \"vendor\" (\"vendor\",\"environment\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_page_stylesheet() {
    // Allows one stylesheet per page and theme pair. The key has the same (owner id, theme_id)
    // shape as layout_stylesheet.
    return "CREATE TABLE \"page_stylesheet\" ("
      + " \"page_id\" bigint(20) NOT NULL , \"stylesheet_id\" bigint(20) NOT NULL , "
      + "\"theme_id\" bigint(20) NOT NULL , PRIMARY KEY  (\"page_id\",\"theme_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_page_translation() {
    // Page translations use longtext, so long translated bodies fit. The four-column key gives one
    // row per page, attribute, language and country.
    return "CREATE TABLE \"page_translation\" ("
      + " \"page_id\" bigint(20) NOT NULL , "
      + "\"attribute\" varchar(50) NOT NULL , "
      + "\"language\" varchar(2) NOT NULL , \"country\" varchar(2) NOT NULL , "
      + "\"translation\" longtext NOT NULL, PRIMARY KEY  (\"page_id\",\"attribute\",\"language\","
      + "\"country\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_page_type() {
    // Page type names are unique per application rather than table-wide, through the (name,
    // application) index: two applications may each have a type with the same name, but one
    // application cannot have two. template is a required bigint, default_theme is optional, and
    // content_count is a required int.
    return "CREATE TABLE \"page_type\" ("
      + " \"page_type_id\" bigint(20) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , "
      + "\"last_modified\" bigint(20) NOT NULL , \"template\" bigint(20) NOT NULL , "
      + "\"default_theme\" bigint(20) , \"application\" bigint(20) NOT NULL , "
      + "\"mime_type\" varchar(100) NOT NULL, \"cacheable\" char(1) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , "
      + "\"created_by\" varchar(100) , \"created\" bigint(20) NOT NULL , "
      + "\"content_count\" int(11) NOT NULL , "
      + "\"shared\" char(1) NOT NULL , "
      + "PRIMARY KEY  (\"page_type_id\"), "
      + "UNIQUE INDEX \"page_type_id\" (\"page_type_id\",\"last_modified\"), "
      + "UNIQUE INDEX \"layout_name_idx\" (\"name\",\"application\"), "
      + "INDEX \"application\" (\"application\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  /**
   * The indexes allow quick queries for any time span at hourly granularity.
   */
  @Override
  public String getCreate_page_view() {
    // Each view stores its time once in viewed and again split into view_year, view_month,
    // view_date, view_hour, view_minute and view_day_of_week; nothing in the table keeps the two
    // forms consistent, so the writer must fill both. b1 to b4 drop the leading field one at a
    // time, so a filter on month, day and hour without a year matches b2, and an hour-only filter
    // matches b4. All twelve columns are NOT NULL.
    return "CREATE TABLE \"page_view\" (" +
        " \"view_id\" bigint(20) NOT NULL, " +
        "\"name\" varchar(100) NOT NULL, " +
        "\"page\" bigint(20) NOT NULL, " +
        "\"session\" bigint(20) NOT NULL, " +
        "\"viewed\" bigint(20) NOT NULL, " +
        "\"view_date\" int(11) NOT NULL, " +
        "\"view_day_of_week\" int(11) NOT NULL, " +
        "\"view_hour\" int(11) NOT NULL, " +
        "\"view_minute\" int(11) NOT NULL, " +
        "\"view_month\" int(11) NOT NULL, " +
        "\"view_year\" int(11) NOT NULL, " +
        "\"application\" bigint(20) NOT NULL, " +
        "PRIMARY KEY  (\"view_id\"), " +
        "KEY \"name\" (\"name\"), " +
        "KEY \"page\" (\"page\"), " +
        "KEY \"session\" (\"session\"), " +
        "KEY \"viewed\" (\"viewed\"), " +
        "KEY \"pv_full_idx\" ( \"application\", \"view_year\", \"view_month\", \"view_date\", \"view_hour\" ), " +
        "KEY \"b1\" (\"view_year\",\"view_month\",\"view_date\",\"view_hour\"), " +
        "KEY \"b2\" (\"view_month\",\"view_date\",\"view_hour\"), " +
        "KEY \"b3\" (\"view_date\",\"view_hour\"), " +
        "KEY \"b4\" (\"view_hour\"), " +
        "KEY \"b5\" (\"view_day_of_week\") " +
        ")"; 
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_preferences() {
    // Declares no key, so a principal may hold several rows under the same preference name.
    // preference is required text.
    return "CREATE TABLE \"preferences\" ("
      + " \"principal_id\" varchar(50) NOT NULL , "
      + "\"name\" varchar(100) NOT NULL , "
      + "\"preference\" text NOT NULL "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_registered_principal() {
    // Principals have two identifiers: system_id as primary key and user_id under a unique index.
    // email is indexed but not unique, so several principals may share an address. The (last_name,
    // first_name) index serves searches by surname, and first_name is indexed separately for
    // lookups on it alone.
    return "CREATE TABLE \"registered_principal\" ("
      + " \"system_id\" varchar(50) NOT NULL , "
      + "\"user_id\" varchar(50) NOT NULL , \"active\" char(1) NOT NULL , "
      + "\"created\" bigint(20) NOT NULL , \"created_by\" varchar(100) , "
      + "\"last_modified\" bigint(20) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , \"locale\" varchar(10) , "
      + "\"theme\" bigint(20) , \"first_name\" varchar(100) , "
      + "\"middle_name\" varchar(100) , \"last_name\" varchar(100) , "
      + "\"title\" varchar(100) , \"suffix\" varchar(100) , "
      + "\"position\" varchar(100) , \"email\" varchar(100) , "
      + "\"web_site\" text, "
      + "\"password_change_required\" char(1) NOT NULL "
      + ", \"company\" varchar(255) , "
      + "PRIMARY KEY  (\"system_id\"), UNIQUE INDEX \"user_id\" (\"user_id\"), "
      + "INDEX \"email\" (\"email\"), INDEX \"last_name\" (\"last_name\",\"first_name\"), "
      + "INDEX \"first_name\" (\"first_name\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_registered_principal_user_group() {
    // Joins principals to groups; the composite primary key records each system_id and group_id
    // pair once.
    return "CREATE TABLE \"registered_principal_user_group\" ("
      + " \"system_id\" varchar(50) NOT NULL , "
      + "\"group_id\" varchar(50) NOT NULL , PRIMARY KEY  (\"system_id\",\"group_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_role() {
    // role_id is the key and name is unique as well, so renaming a role to a name that already
    // exists fails.
    return "CREATE TABLE \"role\" ("
      + " \"name\" varchar(50) NOT NULL , "
      + "\"description\" varchar(255) NOT NULL , \"role_id\" varchar(50) NOT NULL , "
      + "PRIMARY KEY  (\"role_id\"), UNIQUE INDEX \"name\" (\"name\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_role_permission() {
    // The unique (role_id, action) index allows one permission row per role and action. action is
    // an int and permission a string of up to 10 characters.
    return "CREATE TABLE \"role_permission\" ("
      + " \"role_permission_id\" bigint(20) not null, "
      + "\"role_id\" varchar(50) NOT NULL , "
      + "\"action\" int(11) NOT NULL , "
      + "\"permission\" varchar(10) NOT NULL, PRIMARY KEY (\"role_permission_id\"), "
      + "UNIQUE INDEX  (\"role_id\",\"action\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_search() {
    // The primary key allows one searchable row per page, language and country. content_id is not
    // part of the key, so a second row for the same page and locale with another content_id is
    // rejected. The FULLTEXT KEY spans INDEXwords, name, content, synopsis, description and
    // attributes, and each of those six columns is NOT NULL.
    return "CREATE TABLE \"search\" ("
      + " \"content_id\" bigint(20) NOT NULL , "
      + "\"content\" longtext NOT NULL, "
      + "\"language\" varchar(2) NOT NULL , \"country\" varchar(2) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , \"page_id\" bigint(20) NOT NULL , "
      + "\"short_title\" varchar(100) NOT NULL , "
      + "\"long_title\" varchar(255) NOT NULL , \"INDEXwords\" text NOT NULL, "
      + "\"description\" text NOT NULL, \"synopsis\" text NOT NULL, "
      + "\"attributes\" longtext NOT NULL, PRIMARY KEY  (\"page_id\",\"language\","
      + "\"country\"), FULLTEXT KEY \"INDEXwords\" (\"INDEXwords\",\"name\",\"content\","
      + "\"synopsis\",\"description\",\"attributes\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_sequencer() {
    // name is the primary key, so each named sequence is one row, and next_key, last_update and
    // spacing are required bigint columns. name_2 covers name, next_key and last_update together,
    // so a read of those three for one name can be served from the index alone. The unique (name,
    // last_update) index adds no constraint beyond the primary key.
    return "CREATE TABLE \"sequencer\" ("
      + " \"name\" varchar(255) NOT NULL , "
      + "\"next_key\" bigint(20) NOT NULL , "
      + "\"last_update\" bigint(20) NOT NULL , \"spacing\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"name\"), "
      + "UNIQUE INDEX \"name\" (\"name\",\"last_update\"), "
      + "INDEX \"name_2\" (\"name\",\"next_key\",\"last_update\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_story() {
    // guid is unique, so a story with an existing guid fails regardless of its feed. feed and
    // story_image are nullable, so a story can be stored without a feed. The (category,
    // publication) index serves listing one category by publication value, and publication is also
    // indexed on its own.
    return "CREATE TABLE \"story\" ( \"story_id\" BIGINT NOT NULL PRIMARY KEY, " +
        "\"application\" BIGINT NOT NULL, " +
        "\"author\" VARCHAR(255), " +
        "\"category\" VARCHAR(100) NOT NULL, " +
        "\"content\" LONGTEXT, " +
        "\"description\" TEXT NOT NULL, " +
        "\"expiration\" BIGINT, " +
        "\"guid\" VARCHAR(255) NOT NULL, " +
        "\"last_modified\" BIGINT NOT NULL, " +
        "\"last_modified_by\" VARCHAR(100), " +
        "\"link\" TEXT NOT NULL, " +
        "\"publication\" BIGINT NOT NULL, " +
        "\"feed\" BIGINT, " +
        "\"story_image\" BIGINT, " +
        "\"title\" varchar(255) NOT NULL, " +
        "\"weight\" INT NOT NULL, " +
        "UNIQUE INDEX ( \"guid\" ), " +
        "INDEX ( \"application\" ), " +
        "INDEX ( \"author\" ), " +
        "INDEX ( \"category\", \"publication\" ), " +
        "INDEX ( \"publication\" ), " +
        "INDEX ( \"feed\" ) " +
        ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_stylesheet() {
    // Stylesheet source is required longtext. theme_id is indexed to list one theme's stylesheets,
    // and names are not unique here.
    return "CREATE TABLE \"stylesheet\" ("
      + " \"stylesheet_id\" bigint(20) NOT NULL , "
      + "\"theme_id\" bigint(20) NOT NULL , \"source\" longtext NOT NULL, "
      + "\"name\" varchar(50) NOT NULL , \"description\" varchar(255) NOT NULL , "
      + "\"last_modified\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"stylesheet_id\"), "
      + "UNIQUE INDEX \"stylesheet_id\" (\"stylesheet_id\",\"last_modified\"), "
      + "INDEX \"theme_id\" (\"theme_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_stylesheet_translation() {
    // Stylesheet translations use longtext, like the stylesheet source, under the usual
    // four-column key.
    return "CREATE TABLE \"stylesheet_translation\" ("
      + " \"stylesheet_id\" bigint(20) NOT NULL , "
      + "\"attribute\" varchar(50) NOT NULL , \"language\" varchar(2) NOT NULL , "
      + "\"country\" varchar(2) NOT NULL , \"translation\" longtext NOT NULL, "
      + "PRIMARY KEY  (\"stylesheet_id\","
      + "\"attribute\",\"language\",\"country\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_template() {
    // Template names are unique across the table, and is_page, vendor, environment and application
    // are all required. Separate indexes on (vendor, environment) and on application serve the two
    // filtering paths.
    return "CREATE TABLE \"template\" ("
      + " \"template_id\" bigint(20) NOT NULL , "
      + "\"description\" varchar(255) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , "
      + "\"source\" longtext NOT NULL, "
      + "\"last_modified\" bigint(20) NOT NULL , \"is_page\" char(1) NOT NULL , "
      + "\"vendor\" int(10) NOT NULL , "
      + "\"environment\" int(10) NOT NULL , "
      + "\"application\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"template_id\"), UNIQUE INDEX \"name\" (\"name\"), "
      + "UNIQUE INDEX \"template_id\" (\"template_id\",\"last_modified\"), "
      + "INDEX \"vendor\" (\"vendor\",\"environment\"), "
      + "INDEX \"application\" (\"application\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_template_translation() {
    // Same four-column key as the other translation tables; translation is required text.
    return "CREATE TABLE \"template_translation\" ("
      + " \"template_id\" bigint(20) NOT NULL , "
      + "\"attribute\" varchar(50) NOT NULL , \"language\" varchar(2) NOT NULL , "
      + "\"country\" varchar(2) NOT NULL , \"translation\" text NOT NULL, "
      + "PRIMARY KEY  (\"template_id\","
      + "\"attribute\",\"language\",\"country\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_theme() {
    // Themes have no unique name constraint, unlike templates; application is indexed for listing
    // themes per application.
    return "CREATE TABLE \"theme\" ("
      + " \"theme_id\" bigint(20) NOT NULL , "
      + "\"name\" varchar(50) NOT NULL , "
      + "\"description\" varchar(255) NOT NULL , "
      + "\"last_modified\" bigint(20) NOT NULL , "
      + "\"application\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"theme_id\"), "
      + "UNIQUE INDEX \"theme_id\" (\"theme_id\",\"last_modified\"), "
      + "INDEX \"application\" (\"application\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_theme_translation() {
    // Allows one required text translation per theme, attribute, language and country.
    return "CREATE TABLE \"theme_translation\" ("
      + " \"theme_id\" bigint(20) NOT NULL , "
      + "\"attribute\" varchar(50) NOT NULL , \"language\" varchar(2) NOT NULL , "
      + "\"country\" varchar(2) NOT NULL , \"translation\" text NOT NULL, "
      + "PRIMARY KEY  (\"theme_id\","
      + "\"attribute\",\"language\",\"country\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_translation() {
    // Generic translations are keyed with object_type first, so lookups by type, or by type and
    // object id, use the leading columns of the primary key. object_id is a varchar(70) rather
    // than a number, so numeric ids must be stored as text.
    return "CREATE TABLE \"translation\" ("
      + " \"object_id\" varchar(70) NOT NULL , "
      + "\"attribute\" varchar(50) NOT NULL , "
      + "\"language\" varchar(2) NOT NULL , \"country\" varchar(2) NOT NULL , "
      + "\"translation\" text NOT NULL, \"object_type\" varchar(200) NOT NULL , "
      + "PRIMARY KEY  (\"object_type\",\"object_id\","
      + "\"attribute\",\"language\",\"country\") "
      + ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_user_group() {
    // Groups are keyed by group_id. name is required but neither indexed nor unique, and active is
    // a required flag.
    return "CREATE TABLE \"user_group\" ("
      + " \"group_id\" varchar(50) NOT NULL , "
      + "\"active\" char(1) not null, \"name\" varchar(50) NOT NULL , "
      + "\"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) , \"last_modified\" bigint(20) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , PRIMARY KEY  (\"group_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_user_session() {
    // Only session_id, duration, ip_address and user_agent are NOT NULL, so a session row can be
    // stored without entry, exit, login, referrer or location details. Entry and exit times are
    // split into year, month, date, hour, minute and day-of-week ints as in page_view. a1, a6, a7
    // and a8 drop leading entry fields one at a time, and a2 to a5 do the same for exit, so an
    // exit filter on date and hour matches a4.
    return "CREATE TABLE \"user_session\" " +
            "(\"session_id\" bigint(20) NOT NULL, " +
            "\"browser\" varchar(255), " +
            "\"browser_version\" varchar(30), " +
            "\"campaign\" bigint(20), " +
            "\"conversion_time\" bigint(20), " +
            "\"duration\" bigint(20) NOT NULL, " +
            "\"entry\" bigint(20), " +
            "\"entry_date\" int(11), " +
            "\"entry_day_of_week\" int(11), " +
            "\"entry_hour\" int(11), " +
            "\"entry_minute\" int(11), " +
            "\"entry_month\" int(11), " +
            "\"entry_year\" int(11), " +
            "\"entry_page\" bigint(20), " +
            "\"exit\" bigint(20), " +
            "\"exit_date\" int(11), " +
            "\"exit_day_of_week\" int(11), " +
            "\"exit_hour\" int(11), " +
            "\"exit_minute\" int(11), " +
            "\"exit_month\" int(11), " +
            "\"exit_year\" int(11), " +
            "\"exit_page\" bigint(20), " +
            "\"ip_address\" varchar(255) NOT NULL, " +
            "\"logged_in\" bigint(20), " +
            "\"logged_out\" bigint(20), " +
            "\"platform\" varchar(255), " +
            "\"platform_version\" varchar(30), " +
            "\"principal\" varchar(100), " +
            "\"referer_domain\" varchar(100), " +
            "\"referer_host\" varchar(200), " +
            "\"referer_url\" varchar(255), " +
            "\"remote_domain\" varchar(100), " +
            "\"remote_host\" varchar(200), " +
            "\"user_agent\" varchar(255) NOT NULL, " +
            "\"prior_session\" bigint(20), " +
            "\"area_code\" varchar(5), " +
            "\"city\" varchar(100), " +
            "\"country_code\" varchar(2), " +
            "\"dma_code\" varchar(3), " +
            "\"latitude\" double, " +
            "\"longitude\" double, " +
            "\"organization\" varchar(100), " +
            "\"postal_code\" varchar(100), " +
            "\"region\" varchar(100), " +
            "PRIMARY KEY  (\"session_id\"), " +
            "KEY \"us_ac_idx\" ( \"area_code\" ), " +
            "KEY \"us_city_idx\" ( \"city\" ), " +
            "KEY \"us_cc_idx\" ( \"country_code\" ), " +
            "KEY \"us_dma_idx\" ( \"dma_code\" ), " +
            "KEY \"us_org_idx\" ( \"organization\" ), " +
            "KEY \"us_zip_idx\" ( \"postal_code\" ), " +
            "KEY \"us_state_idx\" ( \"region\" ), " +
            "KEY \"browser\" (\"browser\",\"browser_version\"), " +
            "KEY \"platform\" (\"platform\",\"platform_version\"), " +
            "KEY \"campaign\" (\"campaign\"), " +
            "KEY \"conversion_time\" (\"conversion_time\"), " +
            "KEY \"entry\" (\"entry\"), " +
            "KEY \"entry_page\" (\"entry_page\"), " +
            "KEY \"exit\" (\"exit\"), " +
            "KEY \"exit_page\" (\"exit_page\"), " +
            "KEY \"ip_address\" (\"ip_address\"), " +
            "KEY \"logged_in\" (\"logged_in\"), " +
            "KEY \"logged_out\" (\"logged_out\"), " +
            "KEY \"principal\" (\"principal\"), " +
            "KEY \"referer_domain\" (\"referer_domain\"), " +
            "KEY \"referer_host\" (\"referer_host\"), " +
            "KEY \"remote_domain\" (\"remote_domain\"), " +
            "KEY \"remote_host\" (\"remote_host\"), " +
            "KEY \"user_agent\" (\"user_agent\"), " +
            "KEY \"a1\" (\"entry_year\",\"entry_month\",\"entry_date\",\"entry_hour\"), " +
            "KEY \"a2\" (\"exit_year\",\"exit_month\",\"exit_date\",\"exit_hour\"), " +
            "KEY \"a3\" (\"exit_month\",\"exit_date\",\"exit_hour\"), " +
            "KEY \"a4\" (\"exit_date\",\"exit_hour\"), " +
            "KEY \"a5\" (\"exit_hour\"), " +
            "KEY \"a6\" (\"entry_month\",\"entry_date\",\"entry_hour\"), " +
            "KEY \"a7\" (\"entry_date\",\"entry_hour\"), " +
            "KEY \"a8\" (\"entry_hour\"), " +
            "KEY \"c1\" (\"entry_day_of_week\"), " +
            "KEY \"c2\" (\"exit_day_of_week\") " +
            ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_web_address() {
    // The key is (web_site_id, address), so a site can have several addresses. address alone is
    // not unique, so the same address can be listed under two sites. home_page, using_ssl and
    // language are required, while theme, country and cookie_domain are optional.
    return "CREATE TABLE \"web_address\" ("
      + " \"web_site_id\" bigint(20) NOT NULL , "
      + "\"address\" varchar(255) NOT NULL, "
      + "\"theme\" bigint(20) , \"home_page\" bigint(20) NOT NULL , "
      + "\"using_ssl\" char(1) NOT NULL , \"language\" varchar(2) NOT NULL , "
      + "\"country\" varchar(2) , "
      + "\"cookie_domain\" varchar(255) , "
      + "PRIMARY KEY  (\"web_site_id\",\"address\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_web_site() {
    // port and ssl_port are required ints, main_address is required up to 255 characters, and
    // login_page and password_page are optional bigint columns.
    return "CREATE TABLE \"web_site\" ("
      + " \"main_address\" varchar(255) NOT NULL , "
      + "\"name\" varchar(255) NOT NULL , \"port\" int(11) NOT NULL, "
      + "\"ssl_port\" int(11) NOT NULL, "
      + "\"web_site_id\" bigint(20) NOT NULL , \"vendor\" int(10) NOT NULL , "
      + "\"last_modified\" bigint(20) NOT NULL , \"login_page\" bigint(20) , "
      + "\"password_page\" bigint(20) , PRIMARY KEY  (\"web_site_id\") "
      + ");";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_audience() {
    // principal sits under a unique key but is nullable, so under standard SQL uniqueness many
    // audiences can have no principal, while a given principal value may appear only once. name is
    // indexed but not unique.
    return "CREATE TABLE \"audience\" ("
      + " \"audience_id\" bigint(20) NOT NULL , "
      + "\"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) , \"last_modified\" bigint(20) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , \"industry\" bigint(20) , "
      + "\"large_logo\" bigint(20) , \"principal\" varchar(100) , "
      + "\"small_logo\" bigint(20) , \"name\" varchar(255) NOT NULL , "
      + "PRIMARY KEY  (\"audience_id\"), "
      + "UNIQUE KEY \"principal\" (\"principal\"), "
      + "KEY \"industry\" (\"industry\"), "
      + "KEY \"audience_name\" (\"name\") "
      + ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_industry() {
    // Industries are looked up by name or sic_code through plain indexes. Neither column is
    // unique, and sic_code may be null and holds up to 10 characters.
    return "CREATE TABLE \"industry\" ("
      + " \"industry_id\" bigint(20) NOT NULL , "
      + "\"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) , "
      + "\"last_modified\" bigint(20) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , "
      + "\"name\" varchar(255) NOT NULL , "
      + "\"sic_code\" varchar(10) , "
      + "PRIMARY KEY  (\"industry_id\"), "
      + "KEY \"name\" (\"name\"), "
      + "KEY \"sic_code\" (\"sic_code\") "
      + ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_portal() {
    // audience, landing_page and profile are required, while industry, the logos and presentation
    // are optional. application_2 and application_3 pair application with audience or with
    // industry, so a per-application filter on either column uses one index. The index named theme
    // covers the profile column.
    return "CREATE TABLE \"portal\" ("
      + " \"portal_id\" bigint(20) NOT NULL , "
      + "\"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) , "
      + "\"last_modified\" bigint(20) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , "
      + "\"application\" bigint(20) NOT NULL , "
      + "\"audience\" bigint(20) NOT NULL , "
      + "\"industry\" bigint(20) , "
      + "\"landing_page\" bigint(20) NOT NULL , "
      + "\"large_logo\" bigint(20) , "
      + "\"name\" varchar(255) NOT NULL , "
      + "\"presentation\" bigint(20) , "
      + "\"small_logo\" bigint(20) , "
      + "\"profile\" bigint(20) NOT NULL , "
      + "PRIMARY KEY  (\"portal_id\"), "
      + "KEY \"name\" (\"name\"), "
      + "KEY \"application\" (\"application\"), "
      + "KEY \"theme\" (\"profile\"), "
      + "KEY \"application_2\" (\"application\",\"audience\"), "
      + "KEY \"application_3\" (\"application\",\"industry\") "
      + ")";
  }

  // -------------------------------------------------------------------------
  @Override
  public String getCreate_profile() {
    // Profile names are unique within an application through the (application, name) key, so two
    // applications may reuse a name. skeleton is required, while the logo and presentation groups
    // and the portal_builder text are optional.
    return "CREATE TABLE \"profile\" ("
      + " \"profile_id\" bigint(20) NOT NULL , "
      + "\"created\" bigint(20) NOT NULL , "
      + "\"created_by\" varchar(100) , "
      + "\"last_modified\" bigint(20) NOT NULL , "
      + "\"last_modified_by\" varchar(100) , "
      + "\"application\" bigint(20) NOT NULL , "
      + "\"large_logo_group\" bigint(20) , "
      + "\"name\" varchar(100) NOT NULL , "
      + "\"portal_builder\" text, "
      + "\"presentation_group\" bigint(20) , "
      + "\"skeleton\" bigint(20) NOT NULL , "
      + "\"small_logo_group\" bigint(20) , "
      + "PRIMARY KEY  (\"profile_id\"), "
      + "UNIQUE KEY \"application\" (\"application\",\"name\") "
      + ")";
  }
}
