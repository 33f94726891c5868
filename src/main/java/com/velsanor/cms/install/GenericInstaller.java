/*
 * Supplies the text of one CREATE TABLE statement per table of the content management schema, each
 * returned by its own getter as a single string joined from literals. No getter reads the
 * connection, the parameters or any other state, so each returns identical text on every call and
 * the calls can come in any order. Where a table has keys or indexes, they are declared inside its
 * own statement, and createIndexes adds nothing after them. The text pairs double-quoted
 * identifiers with MySQL column types, UNSIGNED, KEY, FULLTEXT and LONGBLOB clauses, so it needs a
 * server that reads double quotes as identifier quotes, as MySQL does in ANSI_QUOTES mode.
 */
package com.velsanor.cms.install;

import java.sql.Connection;
import java.util.Properties;

/**
 * Adds no fields to Installer; everything it contributes is fixed SQL text, so two instances built
 * with different connections return the same statements.
 */
public class GenericInstaller extends Installer 
{
    /**
     * Passes the connection and parameters straight to Installer without inspecting them; no
     * validation happens at this level, so null arguments reach the superclass as given.
     */
    public GenericInstaller(
        Connection connection,
        Properties parameters )
    {
        super(
            connection,
            parameters );
    }

    /**
     * Runs no statements and throws nothing, though the signature allows InstallationException;
     * the indexes this class defines all sit inside the CREATE TABLE strings.
     */
    public void createIndexes() 
        throws InstallationException
    {
        
    }

    /**
     * The unique key spans group_id, rsc_class and rsc_id, and group_id and rsc_id may be NULL.
     * MySQL treats NULLs as distinct in a unique index, so two rows with a NULL group_id and the
     * same rsc_class and rsc_id do not collide, while two rows with group 'g1', class 'Page' and
     * id '7' do. acl_id has no default, so every insert must supply it.
     */
    public String getCreate_acl()
    {
        // The literals are joined with nothing between them, so every fragment except the last
        // clause ends with a comma and a space. A new column added without that trailing ', '
        // fuses with the next clause, and the clause just before the closing parenthesis must
        // carry no comma.
        return "CREATE TABLE \"acl\" (" +
               "\"acl_id\" bigint(20) not null, " +
               "\"group_id\" varchar(50) default NULL, " +
               "\"rsc_class\" varchar(200) NOT NULL default '', " +
               "\"rsc_id\" varchar(50) default NULL, " +
               "\"role_id\" varchar(50) NOT NULL default '', " +
               "primary key (\"acl_id\"), " +
               "UNIQUE KEY \"group_id\" (\"group_id\",\"rsc_class\",\"rsc_id\") " +
               ");";
    }

    /**
     * ad_id is NOT NULL with default '0', so an insert that leaves it out stores 0 and a second
     * such insert breaks the primary key; each row needs its id set explicitly. name is unique
     * across all ads regardless of application, and the key on start_date then end_date serves
     * lookups that filter on start_date, with end_date used only after it.
     */
    public String getCreate_ad()
    {
        return "CREATE TABLE \"cms_ad\" ( " +
               "\"ad_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"ad_group\" bigint(20) unsigned NOT NULL default '0', " +
               "\"end_date\" bigint(20) default NULL, " +
               "\"start_date\" bigint(20) default NULL, " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"description\" text NOT NULL, " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"target_url\" varchar(255) NOT NULL default '', " +
               "\"media_asset\" bigint(20) unsigned default NULL, " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"created\" bigint(20) NOT NULL default '0', " +
               "\"created_by\" varchar(100) default NULL, " +
               "\"clicks\" int(11) NOT NULL default '0', " +
               "\"impressions\" int(11) NOT NULL default '0', " +
               "\"application\" bigint(20) NOT NULL default '1', " +
               "PRIMARY KEY  (\"ad_id\"), " +
               "UNIQUE KEY \"name\" (\"name\"), " +
               "UNIQUE KEY \"ad_id\" (\"ad_id\",\"last_modified\"), " +
               "KEY \"start_date\" (\"start_date\",\"end_date\"), " +
               "KEY \"app_idx_key\" (\"application\"), " +
               "KEY \"ad_group\" (\"ad_group\"), " +
               "KEY \"target_url\" (\"target_url\") " +
               ");";
    }

    /**
     * Group names are unique over the whole table, not per application_id, so two applications
     * cannot each own a group called 'Spring'. The composite key on ad_group_id and last_modified
     * adds no rule of its own, because ad_group_id alone is already the primary key; it indexes
     * the two columns together.
     */
    public String getCreate_ad_group()
    {
        return "CREATE TABLE \"cms_ad_group\" ( " +
               "\"ad_group_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"storage\" bigint(20) unsigned default NULL, " +
               "\"application_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"created\" bigint(20) NOT NULL default '0', " +
               "\"created_by\" varchar(100) default NULL, " +
               "PRIMARY KEY  (\"ad_group_id\"), " +
               "UNIQUE KEY \"name\" (\"name\"), " +
               "UNIQUE KEY \"ad_ts_idx\" (\"ad_group_id\",\"last_modified\"), " +
               "KEY \"storage\" (\"storage\"), " +
               "KEY \"ad_app_idx\" (\"application_id\") " +
               ");";
    }

    /**
     * One row per application, each with a name unique across the table. The icon columns are
     * plain bigint values with no foreign key, so the schema does not check that they point at
     * existing rows, and web_site is indexed for lookups of the applications bound to one site.
     */
    public String getCreate_application()
    {
        // access_control and authentication hold fully qualified class names and default to
        // classes in com.velsanor.cms.security.simplicis. Moving or renaming those classes leaves
        // newly created rows pointing at the old names. Each version part is limited to five
        // characters.
        return "CREATE TABLE \"application\" ( " +
               "\"application_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"url\" text, " +
               "\"small_icon\" bigint(20) default NULL, " +
               "\"large_icon\" bigint(20) default NULL, " +
               "\"web_site\" bigint(20) unsigned default NULL, " +
               "\"access_control\" varchar(255) NOT NULL default 'com.velsanor.cms.security.simplicis.SimplicisAccessControl', " +
               "\"authentication\" varchar(255) NOT NULL default 'com.velsanor.cms.security.simplicis.SimplicisAuthentication', " +
               "\"last_modified\" bigint(20) unsigned NOT NULL default '0', " +
               "\"vendor\" int(11) NOT NULL default '0', " +
               "\"major_version\" varchar(5) default NULL, " +
               "\"minor_version\" varchar(5) default NULL, " +
               "\"subminor_version\" varchar(5) default NULL, " +
               "\"build_version\" varchar(5) default NULL, " +
               "\"license_key\" text, " +
               "\"medium_icon\" bigint(20) default NULL, " +
               "PRIMARY KEY  (\"application_id\"), " +
               "UNIQUE KEY \"name\" (\"name\"), " +
               "KEY \"web_site\" (\"web_site\") " +
               ");";
    }

    /**
     * Links groups to applications. The unique index on application_id and group_id lets each
     * group join a given application once, and admin and notifications have no default, so both
     * must be given on every insert. The index on application_id then admin serves lookups by
     * application alone or by application and flag together.
     */
    public String getCreate_application_group()
    {
        // These indexes are unnamed, so MySQL names each after its first column and adds a numeric
        // suffix when that name is taken; the two indexes led by application_id become
        // application_id and application_id_2.
        return "CREATE TABLE \"application_group\" (" +
               "\"application_group_id\" BIGINT NOT NULL PRIMARY KEY, " +
               "\"application_id\" BIGINT NOT NULL, " +
               "\"group_id\" VARCHAR(50) NOT NULL, " +
               "\"admin\" CHAR(1) NOT NULL, " +
               "\"notifications\" CHAR(1) NOT NULL, " +
               "INDEX ( \"application_id\", \"admin\" ), " +
               "INDEX ( \"notifications\" ), " +
               "UNIQUE INDEX ( \"application_id\", \"group_id\" ) " +
               ")";
    }

    /**
     * Among the time columns only logged_out is nullable, so a row may carry no logout time.
     * Tokens are not unique; the index on token alone finds rows by token, and the one on
     * principal then token finds them by principal with or without the token.
     */
    public String getCreate_authentication()
    {
        return "CREATE TABLE \"authentication\" (" +
               "\"authentication_id\" BIGINT NOT NULL PRIMARY KEY, " +
               "\"logged_in\" BIGINT NOT NULL, " +
               "\"logged_out\" BIGINT, " +
               "\"principal\" VARCHAR(50) NOT NULL, " +
               "\"session\" BIGINT NOT NULL, " +
               "\"token\" VARCHAR(255) NOT NULL, " +
               "INDEX ( \"principal\", \"token\" ), " +
               "INDEX ( \"token\" ) " +
               ")";
    }

    /**
     * Unlike most ids in this schema, campaign_id is a varchar(50), so it holds text keys.
     * campaign_code, name, and the pair of campaign_id with last_modified are each unique, so two
     * campaigns cannot share a code or a name. A row inserted without values gets active 'Y',
     * shared 'Y', medium 'ONLINE_AD', campaign_group 1 and created 10.
     */
    public String getCreate_campaign()
    {
        return "CREATE TABLE \"campaign\" ( " +
               "\"campaign_id\" varchar(50) NOT NULL default '', " +
               "\"campaign_code\" varchar(255) NOT NULL default '', " +
               "\"landing_page\" bigint(20) unsigned NOT NULL default '0', " +
               "\"active\" char(1) NOT NULL default 'Y', " +
               "\"target_url\" varchar(255) default NULL, " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"last_modified\" bigint(20) unsigned NOT NULL default '0', " +
               "\"application\" bigint(20) NOT NULL default '0', " +
               "\"campaign_group\" bigint(20) NOT NULL default '1', " +
               "\"conversion_page\" bigint(20) default NULL, " +
               "\"conversions\" int(11) NOT NULL default '0', " +
               "\"responses\" int(11) NOT NULL default '0', " +
               "\"created\" bigint(20) NOT NULL default '10', " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"created_by\" varchar(100) default NULL, " +
               "\"medium\" varchar(100) NOT NULL default 'ONLINE_AD', " +
               "\"shared\" char(1) NOT NULL default 'Y', " +
               "PRIMARY KEY  (\"campaign_id\"), " +
               "UNIQUE KEY \"match_url\" (\"campaign_code\"), " +
               "UNIQUE KEY \"timestamp\" (\"campaign_id\",\"last_modified\"), " +
               "UNIQUE KEY \"name_idx\" (\"name\"), " +
               "KEY \"active\" (\"active\"), " +
               "KEY \"landing_page\" (\"landing_page\") " +
               ");";
    }

    /**
     * campaign_group_id is the primary key by itself, so its unique key with application adds no
     * rule of its own but indexes the two together. base_url is limited to 50 characters, while
     * session_attributes and url_attributes take up to 255 and default to empty strings rather
     * than NULL.
     */
    public String getCreate_campaign_group()
    {
        return "CREATE TABLE \"campaign_group\" ( " +
               "\"campaign_group_id\" bigint(20) NOT NULL default '0', " +
               "\"application\" bigint(20) NOT NULL default '0', " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"created\" bigint(20) NOT NULL default '0', " +
               "\"created_by\" varchar(100) default NULL, " +
               "\"base_url\" varchar(50) NOT NULL default '', " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"session_attributes\" varchar(255) NOT NULL default '', " +
               "\"url_attributes\" varchar(255) NOT NULL default '', " +
               "PRIMARY KEY  (\"campaign_group_id\"), " +
               "UNIQUE KEY \"campaign_group_id\" (\"campaign_group_id\",\"application\"), " +
               "KEY \"name\" (\"name\") " +
               ");";
    }

    /**
     * Action names are unique across the table, and the unique key leads with last_modified, so it
     * serves lookups that filter or sort by modification time first and id second. is_ssl and
     * active are NOT NULL with defaults 'N' and 'Y', while can_get and can_post default to 'N' but
     * still accept NULL.
     */
    public String getCreate_cms_action()
    {
        return "CREATE TABLE \"cms_action\" ( " +
               "\"action_id\" bigint(20) NOT NULL default '0', " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"action_class\" varchar(255) NOT NULL default '', " +
               "\"error_redirect\" bigint(20) default NULL, " +
               "\"redirect_page\" bigint(20) default NULL, " +
               "\"redirect_url\" text, " +
               "\"redirect_fields\" text, " +
               "\"redirect_parameters\" text, " +
               "\"is_ssl\" char(1) NOT NULL default 'N', " +
               "\"can_get\" char(1) default 'N', " +
               "\"can_post\" char(1) default 'N', " +
               "\"application\" bigint(20) NOT NULL default '0', " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"active\" char(1) NOT NULL default 'Y', " +
               "PRIMARY KEY  (\"action_id\"), " +
               "UNIQUE KEY \"action_name_idx\" (\"name\"), " +
               "UNIQUE KEY \"cms_action_lm_idx\" (\"last_modified\",\"action_id\") " +
               ");";
    }

    /**
     * Maps an exception name to a target for one action. The unique key on action_id and exception
     * allows one target per exception per action, so action 4 can route two different exceptions
     * but not the same one twice.
     */
    public String getCreate_cms_action_error()
    {
        return "CREATE TABLE \"cms_action_error\" ( " +
               "\"action_id\" bigint(20) NOT NULL default '0', " +
               "\"exception\" varchar(255) NOT NULL default '', " +
               "\"target\" bigint(20) NOT NULL default '0', " +
               "UNIQUE KEY \"cms_act_err_idx\" (\"action_id\",\"exception\") " +
               ");";
    }

    /**
     * The statement declares no key, so two rows with the same action_id and name are both
     * accepted and lookups by action_id have no index to use. minimum and maximum are nullable
     * bigints, and required, is_list and is_multi_valued are flags defaulting to 'N'.
     */
    public String getCreate_cms_action_field()
    {
        return "CREATE TABLE \"cms_action_field\" ( " +
               "\"action_id\" bigint(20) NOT NULL default '0', " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"field_type\" varchar(100) NOT NULL default '', " +
               "\"required\" char(1) NOT NULL default 'N', " +
               "\"minimum\" bigint(20) default NULL, " +
               "\"maximum\" bigint(20) default NULL, " +
               "\"null_value\" text, " +
               "\"is_list\" char(1) NOT NULL default 'N', " +
               "\"is_multi_valued\" char(1) NOT NULL default 'N' " +
               ");";
    }

    /**
     * One value per parameter name within an action: the unique key on action_id and name rejects
     * a second 'timeout' row for the same action. value is nullable TEXT, so it holds up to 65,535
     * bytes.
     */
    public String getCreate_cms_action_parameter()
    {
        return "CREATE TABLE \"cms_action_parameter\" ( " +
               "\"action_id\" bigint(20) NOT NULL default '0', " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"value\" text, " +
               "UNIQUE KEY \"cms_action_param_idx\" (\"action_id\",\"name\") " +
               ");";
    }

    /**
     * name is unique and limited to 50 characters. source, synopsis and keywords are NOT NULL with
     * no default, so inserts must give all three. The key on vendor then environment serves
     * lookups by vendor alone or by both, but not by environment alone.
     */
    public String getCreate_content()
    {
        return "CREATE TABLE \"content\" ( " +
               "\"content_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"content_type\" bigint(20) unsigned NOT NULL default '0', " +
               "\"description\" varchar(255) NOT NULL default '', " +
               "\"long_title\" varchar(255) NOT NULL default '', " +
               "\"short_title\" varchar(100) NOT NULL default '', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"source\" longtext NOT NULL, " +
               "\"synopsis\" text NOT NULL, " +
               "\"last_modified\" bigint(20) default '0', " +
               "\"keywords\" text NOT NULL, " +
               "\"script\" varchar(50) default NULL, " +
               "\"vendor\" int(11) unsigned NOT NULL default '0', " +
               "\"environment\" int(10) unsigned NOT NULL default '0', " +
               "PRIMARY KEY  (\"content_id\"), " +
               "UNIQUE KEY \"name\" (\"name\"), " +
               "UNIQUE KEY \"content_id\" (\"content_id\",\"last_modified\"), " +
               "KEY \"content_type\" (\"content_type\"), " +
               "KEY \"vendor\" (\"vendor\",\"environment\") " +
               ");";
    }

    /**
     * The primary key is content_id, attribute, language and country, all NOT NULL, so each
     * combination is stored once: content 5 may have long_title in 'en' and in 'fr', but only one
     * 'en' row per country value. Omitting language stores 'en'.
     */
    public String getCreate_content_translation()
    {
        return "CREATE TABLE \"content_translation\" ( " +
               "\"content_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"attribute\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"translation\" longtext NOT NULL, " +
               "PRIMARY KEY  (\"content_id\",\"attribute\",\"language\",\"country\") " +
               ");";
    }

    /**
     * template is LONGTEXT with no default and must be supplied. dynamic defaults to 'N' and
     * application to 1, so a type inserted without an application belongs to application 1; the
     * application key lists all types of one application.
     */
    public String getCreate_content_type()
    {
        return "CREATE TABLE \"content_type\" ( " +
               "\"content_type_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"description\" varchar(255) NOT NULL default '', " +
               "\"template\" longtext NOT NULL, " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"dynamic\" char(1) NOT NULL default 'N', " +
               "\"application\" bigint(20) unsigned NOT NULL default '1', " +
               "PRIMARY KEY  (\"content_type_id\"), " +
               "UNIQUE KEY \"content_type_id\" (\"content_type_id\",\"last_modified\"), " +
               "UNIQUE KEY \"content_type_id_2\" (\"content_type_id\",\"last_modified\"), " +
               "KEY \"application\" (\"application\") " +
               ");";
    }

    /**
     * Keyed by content_type_id, attribute, language and country, all NOT NULL. translation is TEXT
     * rather than the LONGTEXT used for content_translation, so each value is capped at 65,535
     * bytes.
     */
    public String getCreate_content_type_translation()
    {
        return "CREATE TABLE \"content_type_translation\" ( " +
               "\"content_type_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"attribute\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"translation\" text NOT NULL, " +
               "PRIMARY KEY  (\"content_type_id\",\"attribute\",\"language\",\"country\") " +
               ");";
    }

    /**
     * No primary key or unique index exists, so a principal may have several rows, each with its
     * own changed_date. The index on principal then password serves lookups by principal and by
     * principal with password; changed_by is the only nullable column.
     */
    public String getCreate_credentials()
    {
        return "CREATE TABLE \"credentials\" ( " +
            "\"principal\" VARCHAR(50) NOT NULL, " +
            "\"changed_by\" VARCHAR(50), " +
            "\"changed_date\" BIGINT NOT NULL, " +
            "\"password\" VARCHAR(255) NOT NULL, " +
            "INDEX ( \"principal\", \"password\" ) " +
            ")";
    }

    /**
     * Nothing is unique, so one owner can hold several rows for the same name that differ only in
     * value_order, language or country, or not at all. dsn_attribute_lookup finds all values of
     * one owner, and dsn_attribute_join covers the three columns dsn_attribute_type keys on, so a
     * join on type_class, type_id and name can use it.
     */
    public String getCreate_dsn_attribute()
    {
        return "CREATE TABLE \"dsn_attribute\" ( " +
               "\"type_class\" varchar(155) NOT NULL default '', " +
               "\"type_id\" varchar(80) NOT NULL default '', " +
               "\"owner_class\" varchar(155) NOT NULL default '', " +
               "\"owner_id\" varchar(80) NOT NULL default '', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) default NULL, " +
               "\"country\" varchar(2) default NULL, " +
               "\"value_order\" int(11) NOT NULL default '0', " +
               "\"text_value\" longtext, " +
               "KEY \"dsn_attribute_lookup\" (\"owner_class\",\"owner_id\"), " +
               "KEY \"dsn_attribute_join\" (\"type_class\",\"type_id\",\"name\") " +
               ");";
    }

    /**
     * The unique key on type_class, type_id and name allows one definition per name within a type.
     * required, multi_valued and multi_lingual are NOT NULL but default to an empty string, so a
     * row inserted without them stores '' instead of failing.
     */
    public String getCreate_dsn_attribute_type()
    {
        return "CREATE TABLE \"dsn_attribute_type\" ( " +
               "\"type_class\" varchar(155) NOT NULL default '', " +
               "\"type_id\" varchar(80) NOT NULL default '', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"data_type\" varchar(20) NOT NULL default '', " +
               "\"required\" char(1) NOT NULL default '', " +
               "\"multi_valued\" char(1) NOT NULL default '', " +
               "\"multi_lingual\" char(1) NOT NULL default '', " +
               "\"type_parameters\" varchar(255) default NULL, " +
               "UNIQUE KEY \"dsn_attribute_type_pkidx\" (\"type_class\",\"type_id\",\"name\") " +
               ");";
    }

    /**
     * owner_class and country are nullable, and MySQL treats NULLs in a unique index as distinct,
     * so two rows for the same owner_id, attribute and language with a NULL country are both
     * accepted. Only rows with every key column set are held to one per combination.
     */
    public String getCreate_dsn_translation()
    {
        return "CREATE TABLE \"dsn_translation\" ( " +
               "\"owner_class\" varchar(100) default NULL, " +
               "\"owner_id\" varchar(100) NOT NULL default '', " +
               "\"attribute\" varchar(100) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default '', " +
               "\"country\" varchar(2) default NULL, " +
               "\"translation\" text, " +
               "UNIQUE KEY \"xlat_idx\" (\"owner_class\",\"owner_id\",\"attribute\",\"language\",\"country\") " +
               ");";
    }

    /**
     * Every column except item_parser and logo is NOT NULL with no default, so an insert has to
     * give all of them. The unique index on url then filter lets the same url appear more than
     * once as long as each row has a different filter.
     */
    public String getCreate_feed()
    {
        return "CREATE TABLE \"feed\" ( " +
               "\"feed_id\" BIGINT NOT NULL, " +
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

    /**
     * group_id has no key or index here, so the schema does not limit a group to one row. The only
     * indexes are on shared and on notifications, each serving lookups of groups by that one flag.
     */
    public String getCreate_group_profile()
    {
        return "CREATE TABLE \"group_profile\" ( " +
               "\"group_id\" varchar(50) NOT NULL , " +
               "\"admin\" char(1) NOT NULL,  " +
               "\"shared\" char(1) NOT NULL,  " +
               "\"notifications\" char(1) NOT NULL,  " +
               "INDEX ( \"shared\" ), " +
               "INDEX ( \"notifications\" ) " +
               ")";
    }

    /**
     * The unique key on form then field allows each field name once per form, so form 8 can label
     * 'email' only once while form 9 labels it again.
     */
    public String getCreate_label()
    {
        return "CREATE TABLE \"label\" ( " +
               "\"label_id\" bigint(20) NOT NULL default '0', " +
               "\"form\" bigint(20) NOT NULL default '0', " +
               "\"field\" varchar(100) NOT NULL default '', " +
               "PRIMARY KEY  (\"label_id\"), " +
               "UNIQUE KEY \"form\" (\"form\",\"field\") " +
               ");";
    }

    /**
     * The primary key on layout_id and theme_id gives one stylesheet per pair: layout 3 can use a
     * different stylesheet under each theme but only one under theme 9.
     */
    public String getCreate_layout_stylesheet()
    {
        return "CREATE TABLE \"layout_stylesheet\" ( " +
               "\"layout_id\" bigint(20) NOT NULL default '0', " +
               "\"theme_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"stylesheet_id\" bigint(20) unsigned NOT NULL default '0', " +
               "PRIMARY KEY  (\"layout_id\",\"theme_id\") " +
               ");";
    }

    /**
     * The primary key on layout_id and display_order gives each position one template, for example
     * layout 3 with positions 0, 1 and 2. template_id is not unique, so one template can fill
     * several positions, and layout_tpl_idx finds every layout using a given template.
     */
    public String getCreate_layout_template()
    {
        return "CREATE TABLE \"layout_template\" ( " +
               "\"layout_id\" bigint(20) NOT NULL default '0', " +
               "\"display_order\" int(11) NOT NULL default '0', " +
               "\"template_id\" bigint(20) NOT NULL default '0', " +
               "PRIMARY KEY  (\"layout_id\",\"display_order\"), " +
               "KEY \"layout_tpl_idx\" (\"template_id\") " +
               ");";
    }

    /**
     * No primary key or index is declared, so link_id is not checked for uniqueness and lookups
     * have no index to use. page_id and url are both nullable; available and navigable default to
     * 'Y'.
     */
    public String getCreate_link()
    {
        return "CREATE TABLE \"link\" ( " +
               "\"link_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"page_id\" bigint(20) unsigned default NULL, " +
               "\"url\" text, " +
               "\"title\" varchar(100) default NULL, " +
               "\"description\" varchar(255) default NULL, " +
               "\"synopsis\" text,  " + 
               "\"available\" char(1) NOT NULL default 'Y', " + 
               "\"navigable\" char(1) NOT NULL default 'Y' " + 
               ");";
    }

    /**
     * Two unique keys apply: content_id with version_number, so content 7 can have versions 1 and
     * 2 but not two version 1 rows, and media_type with key_name and version_number. Two inserts
     * that omit content_id and version_number both store 0 and 1 and collide. version_notes has no
     * default and must be supplied; state defaults to 'ACTIVE' and media_type to 'IMAGE'.
     */
    public String getCreate_media()
    {
        return "CREATE TABLE \"media\" ( " +
               "\"version_id\" bigint(20) NOT NULL default '0', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"description\" varchar(255) NOT NULL default '', " +
               "\"extension\" varchar(5) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) default NULL, " +
               "\"media_group\" bigint(20) unsigned NOT NULL default '0', " +
               "\"size\" bigint(20) unsigned NOT NULL default '0', " +
               "\"height\" int(10) unsigned NOT NULL default '0', " +
               "\"width\" int(10) unsigned NOT NULL default '0', " +
               "\"key_name\" varchar(50) NOT NULL default '', " +
               "\"encrypted\" char(1) NOT NULL default 'N', " +
               "\"application\" bigint(20) NOT NULL default '1', " +
               "\"activation\" bigint(20) default NULL, " +
               "\"expiration\" bigint(20) default NULL, " +
               "\"state\" varchar(20) NOT NULL default 'ACTIVE', " +
               "\"created\" bigint(20) NOT NULL default '10', " +
               "\"created_by\" varchar(100) default NULL,  " + 
               "\"mime_type\" varchar(100) NOT NULL default 'application/octet-stream', " +
               "\"content_id\" bigint(20) NOT NULL default '0', " +
               "\"version_number\" int(11) NOT NULL default '1', " +
               "\"media_type\" varchar(20) NOT NULL default 'IMAGE', " + 
               "\"version_notes\" text NOT NULL, " +
               "PRIMARY KEY  (\"version_id\"), " +
               "UNIQUE KEY \"media_vnum_idx\" (\"content_id\",\"version_number\"), " +
               "UNIQUE KEY \"media_name_idx\" (\"media_type\",\"key_name\",\"version_number\"), " +
               "KEY \"media_group\" (\"media_group\") " +
               ");";
    }

    /**
     * LONGBLOB holds up to 4 GiB per row. version_id is the only key and matches the name and type
     * of media's primary key, giving at most one content row per id, though no foreign key ties
     * the two tables.
     */
    public String getCreate_media_content()
    {
        return "CREATE TABLE \"media_content\" ( " +
               "\"version_id\" bigint(20) NOT NULL default '0', " +
               "\"content\" longblob NOT NULL, " +
               "PRIMARY KEY  (\"version_id\") " +
               ");";
    }

    /**
     * Group names are unique over the whole table; media_type defaults to an empty string and
     * shared to 'Y'. The application key lists an application's groups, and the pair of
     * media_group_id with last_modified adds no rule beyond the primary key.
     */
    public String getCreate_media_group()
    {
        return "CREATE TABLE \"media_group\" ( " +
               "\"media_group_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"last_modified\" bigint(20) unsigned NOT NULL default '0', " +
               "\"application\" bigint(20) unsigned NOT NULL default '0', " +
               "\"created\" bigint(20) NOT NULL default '10', " +
               "\"created_by\" varchar(100) default NULL, " + 
               "\"last_modified_by\" varchar(100) default NULL, " + 
               "\"shared\" char(1) NOT NULL default 'Y', " + 
               "\"media_type\" varchar(20) NOT NULL default '', " + 
               "PRIMARY KEY  (\"media_group_id\"), " +
               "UNIQUE KEY \"name\" (\"name\"), " +
               "UNIQUE KEY \"media_group_id\" (\"media_group_id\",\"last_modified\"), " +
               "KEY \"application\" (\"application\") " +
               ");";
    }

    /**
     * With media_id as the primary key, each media id has at most one row and so at most one
     * version_id, while one version_id may appear under several media ids because it is not unique
     * here.
     */
    public String getCreate_media_version()
    {
        return "CREATE TABLE \"media_version\" ( " +
               "\"media_id\" bigint(20) NOT NULL default '0', " +
               "\"version_id\" bigint(20) NOT NULL default '0', " +
               "PRIMARY KEY  (\"media_id\") " +
               ");";
    }

    /**
     * The primary key on menu_id and link_number allows one link per position: menu 2 can list
     * link 40 at position 0 and again at position 3, but position 0 holds only one link.
     */
    public String getCreate_menu()
    {
        return "CREATE TABLE \"menu\" ( " +
               "\"menu_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"link_number\" int(10) unsigned NOT NULL default '0', " +
               "\"link_id\" bigint(20) unsigned NOT NULL default '0', " +
               "PRIMARY KEY  (\"menu_id\",\"link_number\") " +
               ");";
    }

    /**
     * One row per menu_id, attribute, language and country, all NOT NULL; an insert without a
     * language stores 'en'.
     */
    public String getCreate_menu_translation()
    {
        return "CREATE TABLE \"menu_translation\" ( " +
               "\"menu_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"attribute\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"translation\" text NOT NULL, " +
               "PRIMARY KEY  (\"menu_id\",\"attribute\",\"language\",\"country\") " +
               ");";
    }

    /**
     * Page names are unique over the whole table. parent_id and content_id are nullable, and
     * parent_id is indexed so rows can be found by parent. approved defaults to 'Y'; encrypted,
     * syndicated and for_campaigns to 'N'; menu_id defaults to 0 but also accepts NULL.
     */
    public String getCreate_page()
    {
        return "CREATE TABLE \"page\" ( " +
               "\"page_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"content_id\" bigint(20) unsigned default NULL, " +
               "\"parent_id\" bigint(20) unsigned default NULL, " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"short_title\" varchar(75) default '', " +
               "\"long_title\" varchar(150) default '', " +
               "\"description\" varchar(255) default '', " +
               "\"synopsis\" text, " +
               "\"menu_id\" bigint(20) unsigned default '0', " +
               "\"page_type_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"keywords\" text, " +
               "\"last_modified\" bigint(20) unsigned NOT NULL default '0', " +
               "\"approved\" char(1) NOT NULL default 'Y', " +
               "\"approver\" bigint(20) unsigned default NULL, " +
               "\"encrypted\" char(1) NOT NULL default 'N', " +
               "\"vendor\" int(11) NOT NULL default '0', " +
               "\"environment\" int(11) NOT NULL default '0', " +
               "\"syndicated\" char(1) NOT NULL default 'N', " +
               "\"for_campaigns\" char(1) NOT NULL default 'N', " +
               "PRIMARY KEY  (\"page_id\"), " +
               "UNIQUE KEY \"name\" (\"name\"), " +
               "KEY \"parent_id\" (\"parent_id\"), " +
               "KEY \"page_type_id\" (\"page_type_id\"), " +
               "KEY \"vendor\" (\"vendor\",\"environment\") " +
               ");";
    }

    /**
     * The primary key on page_id and theme_id allows page 12 one stylesheet under theme 1 and
     * another under theme 2, but never two under the same theme.
     */
    public String getCreate_page_stylesheet()
    {
        return "CREATE TABLE \"page_stylesheet\" ( " +
               "\"page_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"stylesheet_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"theme_id\" bigint(20) unsigned NOT NULL default '0', " +
               "PRIMARY KEY  (\"page_id\",\"theme_id\") " +
               ");";
    }

    /**
     * Keyed by page_id, attribute, language and country; translation is LONGTEXT and NOT NULL with
     * no default, so each row must carry text.
     */
    public String getCreate_page_translation()
    {
        return "CREATE TABLE \"page_translation\" ( " +
               "\"page_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"attribute\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"translation\" longtext NOT NULL, " +
               "PRIMARY KEY  (\"page_id\",\"attribute\",\"language\",\"country\") " +
               ");";
    }

    /**
     * The unique key on name and application lets two applications both define a type named
     * 'article', but not one application twice. mime_type defaults to text/html, cacheable to 'Y',
     * shared to 'N', content_count to 1 and created to 10.
     */
    public String getCreate_page_type()
    {
        return "CREATE TABLE \"page_type\" ( " +
               "\"page_type_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"template\" bigint(20) unsigned NOT NULL default '0', " +
               "\"default_theme\" bigint(20) unsigned default NULL, " +
               "\"application\" bigint(20) unsigned NOT NULL default '1', " +
               "\"mime_type\" varchar(100) NOT NULL default 'text/html', " +
               "\"cacheable\" char(1) NOT NULL default 'Y', " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"created_by\" varchar(100) default NULL, " +
               "\"created\" bigint(20) NOT NULL default '10', " +
               "\"content_count\" int(11) NOT NULL default '1', " +
               "\"shared\" char(1) NOT NULL default 'N', " +
               "PRIMARY KEY  (\"page_type_id\"), " +
               "UNIQUE KEY \"page_type_id\" (\"page_type_id\",\"last_modified\"), " +
               "UNIQUE KEY \"layout_name_idx\" (\"name\",\"application\"), " +
               "KEY \"application\" (\"application\") " +
               ");";
    }

    /**
     * One row per view, with the time split into year, month, date, hour, minute and day-of-week
     * integers. Every column is NOT NULL with no default, so each insert must fill all of them.
     */
    public String getCreate_page_view()
    {
        // MySQL uses a composite index only from its leftmost column, hence the several prefixes:
        // b1 serves year and month, b2 month and date with no year, b3 date and hour, b4 hour
        // alone, b5 day of week, and pv_full_idx the year-to-hour chain narrowed first by
        // application.
        return "CREATE TABLE \"page_view\" ( " +
            "\"view_id\" bigint(20) NOT NULL, " +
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

    /**
     * No key or index is declared, so the same principal_id and name pair may be stored more than
     * once and lookups have no index to use. preference is NOT NULL TEXT with no default.
     */
    public String getCreate_preferences()
    {
        return "CREATE TABLE \"preferences\" ( " +
               "\"principal_id\" varchar(50) NOT NULL default '', " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"preference\" text NOT NULL " +
               ");";
    }

    /**
     * system_id is the primary key and user_id is unique, so two principals may share an email or
     * a name but never a user_id. No column declares a default; besides the two ids, active,
     * created, last_modified and password_change_required are the NOT NULL columns an insert must
     * fill.
     */
    public String getCreate_registered_principal()
    {
        return "CREATE TABLE \"registered_principal\" ( " +
               "\"system_id\" varchar(50) NOT NULL , " +
               "\"user_id\" varchar(50) NOT NULL , " +
               "\"active\" char(1) NOT NULL , " +
               "\"created\" bigint(20) NOT NULL , " +
               "\"created_by\" varchar(100) , " +
               "\"last_modified\" bigint(20) NOT NULL , " +
               "\"last_modified_by\" varchar(100) , " +
               "\"locale\" varchar(10) , " +
               "\"theme\" bigint(20) , " +
               "\"first_name\" varchar(100) , " +
               "\"middle_name\" varchar(100) , " +
               "\"last_name\" varchar(100) , " +
               "\"title\" varchar(100) , " +
               "\"suffix\" varchar(100) , " +
               "\"position\" varchar(100) , " +
               "\"email\" varchar(100) , " +
               "\"web_site\" text, " +
               "\"password_change_required\" char(1) NOT NULL , " +
               "\"company\" varchar(255) , " +
               "PRIMARY KEY  (\"system_id\"), " +
               "UNIQUE INDEX \"user_id\" (\"user_id\"), " +
               "INDEX \"email\" (\"email\"), " +
               "INDEX \"last_name\" (\"last_name\",\"first_name\"), " +
               "INDEX \"first_name\" (\"first_name\") " +
               ");";
    }

    /**
     * The primary key on system_id and group_id lets a principal join a group once, while a
     * principal can belong to many groups and a group hold many principals.
     */
    public String getCreate_registered_principal_user_group()
    {
        return "CREATE TABLE \"registered_principal_user_group\" ( " +
               "\"system_id\" varchar(50) NOT NULL , " +
               "\"group_id\" varchar(50) NOT NULL , " +
               "PRIMARY KEY  (\"system_id\",\"group_id\") " +
               ");";
    }

    /**
     * role_id is the primary key and name is unique, so either one identifies a single role;
     * description is NOT NULL with an empty default.
     */
    public String getCreate_role()
    {
        return "CREATE TABLE \"role\" ( " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"description\" varchar(255) NOT NULL default '', " +
               "\"role_id\" varchar(50) NOT NULL default '', " +
               "PRIMARY KEY  (\"role_id\"), " +
               "UNIQUE KEY \"name\" (\"name\") " +
               ");";
    }

    /**
     * The unique index on role_id and action allows one row per pair, so role 'editor' with action
     * 3 holds one permission value. action defaults to 0 and permission, at most 10 characters, to
     * 'DEFAULT'; role_permission_id has no default and no key of its own.
     */
    public String getCreate_role_permission()
    {
        return "CREATE TABLE \"role_permission\" ( " +
               "\"role_permission_id\" bigint(20) not null, " +
               "\"role_id\" varchar(50) NOT NULL default '', " +
               "\"action\" int(11) NOT NULL default '0', " +
               "\"permission\" varchar(10) NOT NULL default 'DEFAULT', " +
               "UNIQUE INDEX  (\"role_id\",\"action\") " +
               ");";
    }

    /**
     * The primary key gives one row per page per language and country; content_id is not part of
     * it. In MySQL a MATCH must list exactly the columns of a FULLTEXT index, so a MATCH using
     * this index names all six: keywords, name, content, synopsis, description and attributes.
     */
    public String getCreate_search()
    {
        return "CREATE TABLE \"search\" ( " +
               "\"content_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"content\" longtext NOT NULL, " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"page_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"short_title\" varchar(100) NOT NULL default '', " +
               "\"long_title\" varchar(255) NOT NULL default '', " +
               "\"keywords\" text NOT NULL, " +
               "\"description\" text NOT NULL, " +
               "\"synopsis\" text NOT NULL, " +
               "\"attributes\" longtext NOT NULL, " +
               "PRIMARY KEY  (\"page_id\",\"language\",\"country\"), " +
               "FULLTEXT KEY \"keywords\" (\"keywords\",\"name\",\"content\",\"synopsis\",\"description\",\"attributes\") " +
               ");";
    }

    /**
     * One row per name through the primary key; next_key, last_update and spacing are unsigned and
     * default to 0. Both extra keys begin with name, which is already unique, so they add no rule
     * and only index name together with last_update or next_key.
     */
    public String getCreate_sequencer()
    {
        return "CREATE TABLE \"sequencer\" ( " +
               "\"name\" varchar(255) NOT NULL default '', " +
               "\"next_key\" bigint(20) unsigned NOT NULL default '0', " +
               "\"last_update\" bigint(20) unsigned NOT NULL default '0', " +
               "\"spacing\" bigint(20) unsigned NOT NULL default '0', " +
               "PRIMARY KEY  (\"name\"), " +
               "UNIQUE KEY \"name\" (\"name\",\"last_update\"), " +
               "KEY \"name_2\" (\"name\",\"next_key\",\"last_update\") " +
               ");";
    }

    /**
     * guid is unique, so a second story with the same guid is refused. description, link, title,
     * category, publication and weight have no default and must be given; the index on category
     * then publication serves lookups by category ordered by publication.
     */
    public String getCreate_story()
    {
        return "CREATE TABLE \"story\" ( " +
            "\"story_id\" BIGINT NOT NULL PRIMARY KEY, " +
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

    /**
     * source is NOT NULL LONGTEXT with no default. theme_id defaults to 0 and is indexed so a
     * theme's stylesheets can be looked up; stylesheet names are not unique here.
     */
    public String getCreate_stylesheet()
    {
        return "CREATE TABLE \"stylesheet\" ( " +
               "\"stylesheet_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"theme_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"source\" longtext NOT NULL, " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"description\" varchar(255) NOT NULL default '', " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "PRIMARY KEY  (\"stylesheet_id\"), " +
               "UNIQUE KEY \"stylesheet_id\" (\"stylesheet_id\",\"last_modified\"), " +
               "KEY \"theme_id\" (\"theme_id\") " +
               ");";
    }

    /**
     * Keyed by stylesheet_id, attribute, language and country; translation is LONGTEXT, so a value
     * is not held to the 65,535-byte TEXT limit used by theme and template translations.
     */
    public String getCreate_stylesheet_translation()
    {
        return "CREATE TABLE \"stylesheet_translation\" ( " +
               "\"stylesheet_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"attribute\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"translation\" longtext NOT NULL, " +
               "PRIMARY KEY  (\"stylesheet_id\",\"attribute\",\"language\",\"country\") " +
               ");";
    }

    /**
     * Template names are unique over the whole table even though an application column exists, so
     * two applications cannot each have a template called 'main'. is_page defaults to 'N'; vendor,
     * environment and application default to 0.
     */
    public String getCreate_template()
    {
        return "CREATE TABLE \"template\" ( " +
               "\"template_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"description\" varchar(255) NOT NULL default '', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"source\" longtext NOT NULL, " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"is_page\" char(1) NOT NULL default 'N', " +
               "\"vendor\" int(10) unsigned NOT NULL default '0', " +
               "\"environment\" int(10) unsigned NOT NULL default '0', " +
               "\"application\" bigint(20) unsigned NOT NULL default '0', " +
               "PRIMARY KEY  (\"template_id\"), " +
               "UNIQUE KEY \"name\" (\"name\"), " +
               "UNIQUE KEY \"template_id\" (\"template_id\",\"last_modified\"), " +
               "KEY \"vendor\" (\"vendor\",\"environment\"), " +
               "KEY \"application\" (\"application\") " +
               ");";
    }

    /**
     * One row per template_id, attribute, language and country; TEXT caps each translation at
     * 65,535 bytes, and language defaults to 'en'.
     */
    public String getCreate_template_translation()
    {
        return "CREATE TABLE \"template_translation\" ( " +
               "\"template_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"attribute\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"translation\" text NOT NULL, " +
               "PRIMARY KEY  (\"template_id\",\"attribute\",\"language\",\"country\") " +
               ");";
    }

    /**
     * application defaults to 1 and is indexed so an application's themes can be listed; theme
     * names are not unique.
     */
    public String getCreate_theme()
    {
        return "CREATE TABLE \"theme\" ( " +
               "\"theme_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"name\" varchar(50) NOT NULL default '', " +
               "\"description\" varchar(255) NOT NULL default '', " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"application\" bigint(20) unsigned NOT NULL default '1', " +
               "PRIMARY KEY  (\"theme_id\"), " +
               "UNIQUE KEY \"theme_id\" (\"theme_id\",\"last_modified\"), " +
               "KEY \"application\" (\"application\") " +
               ");";
    }

    /**
     * Keyed by theme_id, attribute, language and country, all NOT NULL, so each combination holds
     * one TEXT value.
     */
    public String getCreate_theme_translation()
    {
        return "CREATE TABLE \"theme_translation\" ( " +
               "\"theme_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"attribute\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"translation\" text NOT NULL, " +
               "PRIMARY KEY  (\"theme_id\",\"attribute\",\"language\",\"country\") " +
               ");";
    }

    /**
     * The primary key leads with object_type, then object_id, attribute, language and country, so
     * object_id '15' can be translated separately under two object types. object_id is a
     * varchar(70), so it carries text ids, and defaults to the text '0'.
     */
    public String getCreate_translation()
    {
        return "CREATE TABLE \"translation\" ( " +
               "\"object_id\" varchar(70) NOT NULL default '0', " +
               "\"attribute\" varchar(50) NOT NULL default '', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) NOT NULL default '', " +
               "\"translation\" text NOT NULL, " +
               "\"object_type\" varchar(200) NOT NULL default '', " +
               "PRIMARY KEY  (\"object_type\",\"object_id\",\"attribute\",\"language\",\"country\") " +
               ")";
    }

    /**
     * Keyed by group_id; active, name, created and last_modified are required, and group names are
     * not unique, so two groups may share a name.
     */
    public String getCreate_user_group()
    {
        return "CREATE TABLE \"user_group\" ( " +
               "\"group_id\" varchar(50) NOT NULL , " +
               "\"active\" char(1) not null, " +
               "\"name\" varchar(50) NOT NULL , " +
               "\"created\" bigint(20) NOT NULL , " +
               "\"created_by\" varchar(100) , " +
               "\"last_modified\" bigint(20) NOT NULL , " +
               "\"last_modified_by\" varchar(100) , " +
               "PRIMARY KEY  (\"group_id\") " +
               ");";
    }

    /**
     * One row per session_id. The entry and exit bigints sit beside year, month, date, hour,
     * minute and day-of-week integers, all nullable. ip_address and user_agent are NOT NULL with
     * empty defaults, and latitude and longitude are doubles.
     */
    public String getCreate_user_session()
    {
        // Most indexed columns get their own key, while the a-keys follow the leftmost-prefix
        // pattern of page_view: a1 covers entry year to hour, a6 entry month to hour, a7 date and
        // hour, a8 hour, a2 to a5 do the same for exit, and c1 and c2 cover the two day-of-week
        // columns.
        return "CREATE TABLE \"user_session\" (" +
               "\"session_id\" bigint(20) NOT NULL default '0', " +
               "\"browser\" varchar(255) default NULL, " +
               "\"browser_version\" varchar(30) default NULL, " +
               "\"campaign\" bigint(20) default NULL, " +
               "\"conversion_time\" bigint(20) default NULL, " +
               "\"duration\" bigint(20) NOT NULL default '0', " +
               "\"entry\" bigint(20) default NULL, " +
               "\"entry_date\" int(11) default NULL, " +
               "\"entry_day_of_week\" int(11) default NULL, " +
               "\"entry_hour\" int(11) default NULL, " +
               "\"entry_minute\" int(11) default NULL, " +
               "\"entry_month\" int(11) default NULL, " +
               "\"entry_year\" int(11) default NULL, " +
               "\"entry_page\" bigint(20) default NULL, " +
               "\"exit\" bigint(20) default NULL, " +
               "\"exit_date\" int(11) default NULL, " +
               "\"exit_day_of_week\" int(11) default NULL, " +
               "\"exit_hour\" int(11) default NULL, " +
               "\"exit_minute\" int(11) default NULL, " +
               "\"exit_month\" int(11) default NULL, " +
               "\"exit_year\" int(11) default NULL, " +
               "\"exit_page\" bigint(20) default NULL, " +
               "\"ip_address\" varchar(255) NOT NULL default '', " +
               "\"logged_in\" bigint(20) default NULL, " +
               "\"logged_out\" bigint(20) default NULL, " +
               "\"platform\" varchar(255) default NULL, " +
               "\"platform_version\" varchar(30) default NULL, " +
               "\"principal\" varchar(100) default NULL, " +
               "\"referer_domain\" varchar(100) default NULL, " +
               "\"referer_host\" varchar(200) default NULL, " +
               "\"referer_url\" varchar(255) default NULL, " +
               "\"remote_domain\" varchar(100) default NULL, " +
               "\"remote_host\" varchar(200) default NULL, " +
               "\"user_agent\" varchar(255) NOT NULL default '', " +
               "\"prior_session\" bigint(20) default NULL, " +
               "\"area_code\" varchar(5) default NULL, " +
               "\"city\" varchar(100) default NULL, " +
               "\"country_code\" varchar(2) default NULL, " +
               "\"dma_code\" varchar(3) default NULL, " +
               "\"latitude\" double default NULL, " +
               "\"longitude\" double default NULL, " +
               "\"organization\" varchar(100) default NULL, " +
               "\"postal_code\" varchar(100) default NULL, " +
               "\"region\" varchar(100) default NULL, " +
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

    /**
     * The primary key on web_site_id and address lets one site answer to several addresses and the
     * same address appear under different sites. An insert without an address stores 'localhost',
     * using_ssl defaults to 'N' and language to 'en'.
     */
    public String getCreate_web_address()
    {
        return "CREATE TABLE \"web_address\" ( " +
               "\"web_site_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"address\" varchar(255) NOT NULL default 'localhost', " +
               "\"theme\" bigint(20) unsigned default NULL, " +
               "\"home_page\" bigint(20) unsigned NOT NULL default '0', " +
               "\"using_ssl\" char(1) NOT NULL default 'N', " +
               "\"language\" varchar(2) NOT NULL default 'en', " +
               "\"country\" varchar(2) default NULL, " +
               "\"cookie_domain\" varchar(255) default NULL, " +
               "PRIMARY KEY  (\"web_site_id\",\"address\") " +
               ");";
    }

    /**
     * Keyed by web_site_id. port defaults to 80 and ssl_port to 443, the standard HTTP and HTTPS
     * ports; login_page and password_page are nullable, and main_address and name are not unique.
     */
    public String getCreate_web_site()
    {
        return "CREATE TABLE \"web_site\" ( " +
               "\"main_address\" varchar(255) NOT NULL default '', " +
               "\"name\" varchar(255) NOT NULL default '', " +
               "\"port\" int(11) NOT NULL default '80', " +
               "\"ssl_port\" int(11) NOT NULL default '443', " +
               "\"web_site_id\" bigint(20) unsigned NOT NULL default '0', " +
               "\"vendor\" int(10) unsigned NOT NULL default '0', " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"login_page\" bigint(20) unsigned default NULL, " +
               "\"password_page\" bigint(20) unsigned default NULL, " +
               "PRIMARY KEY  (\"web_site_id\") " +
               ");";
    }

    /**
     * principal is nullable yet unique, and MySQL lets any number of rows hold NULL in a unique
     * key, so many audiences can have no principal while two cannot share the same principal
     * value.
     */
    public String getCreate_audience()
    {
        return "CREATE TABLE \"audience\" ( " +
               "\"audience_id\" bigint(20) NOT NULL default '0', " +
               "\"created\" bigint(20) NOT NULL default '0', " +
               "\"created_by\" varchar(100) default NULL, " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"industry\" bigint(20) default NULL, " +
               "\"large_logo\" bigint(20) default NULL, " +
               "\"principal\" varchar(100) default NULL, " +
               "\"small_logo\" bigint(20) default NULL, " +
               "\"name\" varchar(255) NOT NULL default '', " +
               "PRIMARY KEY  (\"audience_id\"), " +
               "UNIQUE KEY \"principal\" (\"principal\"), " +
               "KEY \"industry\" (\"industry\"), " +
               "KEY \"audience_name\" (\"name\") " +
               ")";
    }

    /**
     * name and sic_code are indexed but not unique, so two industries may share a code; sic_code
     * holds up to 10 characters and may be NULL.
     */
    public String getCreate_industry()
    {
        return "CREATE TABLE \"industry\" ( " +
               "\"industry_id\" bigint(20) NOT NULL default '0', " +
               "\"created\" bigint(20) NOT NULL default '0', " +
               "\"created_by\" varchar(100) default NULL, " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"name\" varchar(255) NOT NULL default '', " +
               "\"sic_code\" varchar(10) default NULL, " +
               "PRIMARY KEY  (\"industry_id\"), " +
               "KEY \"name\" (\"name\"), " +
               "KEY \"sic_code\" (\"sic_code\") " +
               ")";
    }

    /**
     * The key named theme indexes the profile column. application_2 and application_3 pair
     * application with audience and with industry, so lookups by application alone can use any of
     * the three keys led by application. audience, landing_page and profile default to 0.
     */
    public String getCreate_portal()
    {
        return "CREATE TABLE \"portal\" ( " +
               "\"portal_id\" bigint(20) NOT NULL default '0', " +
               "\"created\" bigint(20) NOT NULL default '0', " +
               "\"created_by\" varchar(100) default NULL, " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"application\" bigint(20) NOT NULL default '0', " +
               "\"audience\" bigint(20) NOT NULL default '0', " +
               "\"industry\" bigint(20) default NULL, " +
               "\"landing_page\" bigint(20) NOT NULL default '0', " +
               "\"large_logo\" bigint(20) default NULL, " +
               "\"name\" varchar(255) NOT NULL default '', " +
               "\"presentation\" bigint(20) default NULL, " +
               "\"small_logo\" bigint(20) default NULL, " +
               "\"profile\" bigint(20) NOT NULL default '0', " +
               "PRIMARY KEY  (\"portal_id\"), " +
               "KEY \"name\" (\"name\"), " +
               "KEY \"application\" (\"application\"), " +
               "KEY \"theme\" (\"profile\"), " +
               "KEY \"application_2\" (\"application\",\"audience\"), " +
               "KEY \"application_3\" (\"application\",\"industry\") " +
               ")";
    }

    /**
     * The unique key on application then name lets each application use a name once, so
     * applications 1 and 2 can both own a profile named 'default'. skeleton is NOT NULL with
     * default 0, and the three group columns are nullable bigints.
     */
    public String getCreate_profile()
    {
        return "CREATE TABLE \"profile\" ( " +
               "\"profile_id\" bigint(20) NOT NULL default '0', " +
               "\"created\" bigint(20) NOT NULL default '0', " +
               "\"created_by\" varchar(100) default NULL, " +
               "\"last_modified\" bigint(20) NOT NULL default '0', " +
               "\"last_modified_by\" varchar(100) default NULL, " +
               "\"application\" bigint(20) NOT NULL default '0', " +
               "\"large_logo_group\" bigint(20) default NULL, " +
               "\"name\" varchar(100) NOT NULL default '', " +
               "\"portal_builder\" text, " +
               "\"presentation_group\" bigint(20) default NULL, " +
               "\"skeleton\" bigint(20) NOT NULL default '0', " +
               "\"small_logo_group\" bigint(20) default NULL, " +
               "PRIMARY KEY  (\"profile_id\"), " +
               "UNIQUE KEY \"application\" (\"application\",\"name\") " +
               ")";
    }
}
