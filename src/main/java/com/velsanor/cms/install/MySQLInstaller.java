/*
 * Builds the MySQL form of an install schema as a set of getters, each returning one fixed CREATE
 * TABLE statement for a single table, with column types, defaults, keys, storage engine and
 * character set written into the text. The getters hold no state and read nothing from the
 * connection or properties passed to the constructor, so they can be called in any order and any
 * number of times with the same result. Index creation is written into these statements, and the
 * separate index step does nothing. Most tables use InnoDB with utf8; the exceptions are noted on
 * their getters.
 */
package com.velsanor.cms.install;

import java.sql.Connection;
import java.util.Properties;

/**
 * Holds no fields of its own and adds only the empty index step and the statement getters, so
 * changing a schema here means editing the literal SQL text, with MySQL backtick quoting and MySQL
 * type and key syntax.
 */
public class MySQLInstaller extends Installer {

    /**
     * The connection and installation properties go straight to Installer; nothing here reads them.
     */
    public MySQLInstaller ( Connection conn, Properties props ) {
        super( conn, props );
    }

    /**
     * Has an empty body, so it always returns normally and never throws the declared
     * InstallationException; calling it adds no indexes beyond those in the table statements.
     */
    public void createIndexes() throws InstallationException {
        // Indexes are declared inside the MySQL table definitions
    }


    /**
     * Access-control rows keyed by acl_id, which has no default clause. The unique key spans
     * group_id, resource_class and resource_id; group_id and resource_id allow NULL, and MySQL
     * unique indexes let NULLs repeat, so two rows with a NULL group_id and the same class and
     * resource are both accepted, while two rows with group 'g1', class 'Page' and id '7' are not.
     */
    public String getCreate_acl() {
        return "CREATE TABLE `acl` ( `acl_id` bigint not null primary key, `group_id` varchar(50) default NULL, `resource_class` varchar(200) NOT NULL default '', `resource_id` varchar(50) default NULL, `role_id` varchar(50) NOT NULL default '', UNIQUE KEY `group_id` (`group_id`,`resource_class`,`resource_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Ad rows keyed by ad_id, which defaults to 0, so a second insert that omits the id collides
     * on the primary key. The name is unique across all ads. start_date and end_date are nullable
     * bigints indexed together with start_date first, so a lookup on end_date alone cannot use
     * that index.
     */
    public String getCreate_ad() {
        return "CREATE TABLE `ad` ( `ad_id` bigint(20) unsigned NOT NULL default '0', `ad_group` bigint(20) NOT NULL default '0', `end_date` bigint(20) default NULL, `start_date` bigint(20) default NULL, `name` varchar(100) NOT NULL default '', `description` text NOT NULL, `last_modified` bigint(20) NOT NULL default '0', `target_url` varchar(255) NOT NULL default '', `media_asset` bigint(20) unsigned default NULL, `last_modified_by` varchar(100) default NULL, `created` bigint(20) NOT NULL default '0', `created_by` varchar(100) default NULL, `clicks` int(11) NOT NULL default '0', `impressions` int(11) NOT NULL default '0', `application` bigint(20) NOT NULL default '1', PRIMARY KEY  (`ad_id`), UNIQUE KEY `name` (`name`), UNIQUE KEY `ad_id` (`ad_id`,`last_modified`), KEY `app_idx_key` (`application` ), KEY `start_date` (`start_date`,`end_date`), KEY `ad_type` (`ad_group`), KEY `target_url` (`target_url`)  ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Ad groups keyed by ad_group_id with a unique name; application defaults to 0 here while the
     * ad table's application defaults to 1, so rows inserted without it get different values in
     * the two tables.
     */
    public String getCreate_ad_group() {
        return "CREATE TABLE `ad_group` ( `ad_group_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `storage` bigint(20) unsigned default NULL, `application` bigint(20) NOT NULL default '0', `last_modified` bigint(20) NOT NULL default '0', `last_modified_by` varchar(100) default NULL, `created` bigint(20) NOT NULL default '0', `created_by` varchar(100) default NULL, PRIMARY KEY  (`ad_group_id`), UNIQUE KEY `name` (`name`), UNIQUE KEY `ad_ts_idx` (`ad_group_id`,`last_modified`), KEY `storage` (`storage`), KEY `ad_app_idx` (`application`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Applications with a unique name. access_control and authentication are NOT NULL varchar(255)
     * columns whose defaults are fully qualified Java class names, so an insert that omits them
     * stores those two names. Each of the four version parts is varchar(5), so a part such as
     * '123456' does not fit.
     */
    public String getCreate_application() {
        return "CREATE TABLE `application` ( `application_id` bigint(20) unsigned NOT NULL default '0', `name` varchar(100) NOT NULL default '', `url` text, `small_icon` bigint(20) default NULL, `large_icon` bigint(20) default NULL, `web_site` bigint(20) unsigned default NULL, `access_control` varchar(255) NOT NULL default 'com.velsanor.cms.security.simplicis.SimplicisAccessControl', `authentication` varchar(255) NOT NULL default 'com.velsanor.cms.security.simplicis.SimplicisAuthentication', `last_modified` bigint(20) unsigned NOT NULL default '0', `vendor` int(11) NOT NULL default '0', `major_version` varchar(5) default NULL, `minor_version` varchar(5) default NULL, `subminor_version` varchar(5) default NULL, `build_version` varchar(5) default NULL, `license_key` text, `medium_icon` bigint(20) default NULL, PRIMARY KEY  (`application_id`), UNIQUE KEY `name` (`name`), KEY `web_site` (`web_site`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Links applications to groups. The unique index on (application_id, group_id) allows one row
     * per pair, and the other index leads with application_id then admin, so filtering on an
     * application with admin = 'Y' can use it. The charset is set without the DEFAULT keyword,
     * which MySQL reads as the same table option.
     */
    public String getCreate_application_group() {
        return "CREATE TABLE `application_group` (`application_group_id` BIGINT NOT NULL PRIMARY KEY, `application_id` BIGINT NOT NULL, `group_id` VARCHAR(50) NOT NULL, `admin` CHAR(1) NOT NULL DEFAULT 'N', `notifications` CHAR(1) NOT NULL DEFAULT 'N', INDEX ( `application_id`, `admin` ), UNIQUE INDEX ( `application_id`, `group_id` ) ) ENGINE=InnoDB CHARSET=utf8";
    }

    /**
     * Login records keyed by authentication_id, which has no default. logged_out is the only
     * nullable column. token is indexed twice: once after principal and once alone, so a lookup by
     * token without a principal still has an index to use.
     */
    public String getCreate_authentication() {
        return "CREATE TABLE `authentication` (`authentication_id` BIGINT NOT NULL PRIMARY KEY, `logged_in` BIGINT NOT NULL, `logged_out` BIGINT, `principal` VARCHAR(50) NOT NULL, `session` BIGINT NOT NULL, `token` VARCHAR(255) NOT NULL, INDEX ( `principal`, `token` ), INDEX ( `token` ) ) ENGINE=InnoDB CHARSET=utf8";
    }

    /**
     * Campaigns keyed by a varchar(50) campaign_id rather than a number, with campaign_code, name
     * and the (campaign_id, last_modified) pair each unique. medium defaults to 'ONLINE_AD',
     * active and shared to 'Y', and the conversions and responses counters to 0, so a new row
     * starts with both counts at zero.
     */
    public String getCreate_campaign() {
        return "CREATE TABLE `campaign` ( `campaign_id` varchar(50) NOT NULL default '', `campaign_code` varchar(255) NOT NULL default '', `landing_page` bigint(20) unsigned NOT NULL default '0', `active` char(1) NOT NULL default 'Y', `target_url` varchar(255) default NULL, `name` varchar(100) NOT NULL default '', `last_modified` bigint(20) unsigned NOT NULL default '0', `application` bigint(20) NOT NULL default '0', `campaign_group` bigint(20) NOT NULL default '1', `conversion_page` bigint(20) default NULL, `conversions` int(11) NOT NULL default '0', `responses` int(11) NOT NULL default '0', `created` bigint(20) NOT NULL default '10', `last_modified_by` varchar(100) default NULL, `created_by` varchar(100) default NULL, `medium` varchar(100) NOT NULL default 'ONLINE_AD', `shared` char(1) NOT NULL default 'Y', PRIMARY KEY  (`campaign_id`), UNIQUE KEY `match_url` (`campaign_code`), UNIQUE KEY `timestamp` (`campaign_id`,`last_modified`), UNIQUE KEY `name_idx` (`name`), KEY `active` (`active`), KEY `landing_page` (`landing_page`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Campaign groups keyed by campaign_group_id. name is indexed but not unique, so two groups
     * may share a name, unlike ad_group and campaign; base_url is limited to 50 characters.
     */
    public String getCreate_campaign_group() {
        return "CREATE TABLE `campaign_group` ( `campaign_group_id` bigint(20) NOT NULL default '0', `application` bigint(20) NOT NULL default '0', `last_modified` bigint(20) NOT NULL default '0', `last_modified_by` varchar(100) default NULL, `created` bigint(20) NOT NULL default '0', `created_by` varchar(100) default NULL, `base_url` varchar(50) NOT NULL default '', `name` varchar(100) NOT NULL default '', `session_attributes` varchar(255) NOT NULL default '', `url_attributes` varchar(255) NOT NULL default '', PRIMARY KEY  (`campaign_group_id`), UNIQUE KEY `campaign_group_id` (`campaign_group_id`,`application`), KEY `name` (`name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Action definitions with a unique name and a unique (last_modified, action_id) pair. is_ssl
     * and active are NOT NULL with defaults 'N' and 'Y', while can_get and can_post default to 'N'
     * but allow NULL, so code reading those two can meet NULL as well as 'Y' and 'N'.
     */
    public String getCreate_cms_action() {
        return "CREATE TABLE `cms_action` ( `action_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `action_class` varchar(255) NOT NULL default '', `error_redirect` bigint(20) default NULL, `redirect_page` bigint(20) default NULL, `redirect_url` text, `redirect_fields` text, `redirect_parameters` text, `is_ssl` char(1) NOT NULL default 'N', `can_get` char(1) default 'N', `can_post` char(1) default 'N', `application` bigint(20) NOT NULL default '0', `last_modified` bigint(20) NOT NULL default '0', `active` char(1) NOT NULL default 'Y', PRIMARY KEY  (`action_id`), UNIQUE KEY `action_name_idx` (`name`), UNIQUE KEY `cms_action_lm_idx` (`last_modified`,`action_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Maps an action and an exception name to a target. There is no primary key, but the unique
     * key on (action_id, exception) allows one target per exception per action, so inserting the
     * same pair twice fails.
     */
    public String getCreate_cms_action_error() {
        return "CREATE TABLE `cms_action_error` ( `action_id` bigint(20) NOT NULL default '0', `exception` varchar(255) NOT NULL default '', `target` bigint(20) NOT NULL default '0', UNIQUE KEY `cms_act_err_idx` (`action_id`,`exception`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Field rules for an action. No key of any kind is declared, so nothing stops two rows with
     * the same action_id and name, and lookups by action_id have no index. minimum and maximum are
     * nullable bigints, so either bound may be absent.
     */
    public String getCreate_cms_action_field() {
        return "CREATE TABLE `cms_action_field` ( `action_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `field_type` varchar(100) NOT NULL default '', `required` char(1) NOT NULL default 'N', `minimum` bigint(20) default NULL, `maximum` bigint(20) default NULL, `null_value` text, `is_list` char(1) NOT NULL default 'N', `is_multi_valued` char(1) NOT NULL default 'N' ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Name and value parameters per action; the unique key on (action_id, name) means a parameter
     * name appears once per action, and value is nullable text.
     */
    public String getCreate_cms_action_parameter() {
        return "CREATE TABLE `cms_action_parameter` ( `action_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `value` text, UNIQUE KEY `cms_action_param_idx` (`action_id`,`name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Content items with a unique name, a longtext source and vendor and environment indexed
     * together. last_modified is nullable here with default 0, unlike most tables where it is NOT
     * NULL. This string ends with a semicolon while several other getters' strings do not, so
     * whatever runs them must accept both forms.
     */
    public String getCreate_content() {
        return "CREATE TABLE `content` (`content_id` bigint(20) unsigned NOT NULL default '0', `content_type` bigint(20) unsigned NOT NULL default '0', `description` varchar(255) NOT NULL default '', `long_title` varchar(255) NOT NULL default '', `short_title` varchar(100) NOT NULL default '', `name` varchar(50) NOT NULL default '', `source` longtext NOT NULL, `synopsis` text NOT NULL, `last_modified` bigint(20) default '0', `keywords` text NOT NULL, `script` varchar(50) default NULL, `vendor` int(11) unsigned NOT NULL default '0', `environment` int(10) unsigned NOT NULL default '0', PRIMARY KEY  (`content_id`), UNIQUE KEY `name` (`name`), UNIQUE KEY `content_id` (`content_id`,`last_modified`), KEY `content_type` (`content_type`), KEY `vendor` (`vendor`,`environment`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * One translated attribute per content, language and country. country is NOT NULL with default
     * '', so a translation with no country is stored as '' and still forms part of the primary
     * key: (5, 'title', 'en', '') and (5, 'title', 'en', 'US') are two rows, while a second (5,
     * 'title', 'en', '') is rejected.
     */
    public String getCreate_content_translation() {
        return "CREATE TABLE `content_translation` ( `content_id` bigint(20) unsigned NOT NULL default '0', `attribute` varchar(50) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `translation` longtext NOT NULL, PRIMARY KEY  (`content_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Content types keyed by content_type_id, holding a NOT NULL longtext template; application
     * defaults to 1 and is indexed, and dynamic defaults to 'N'.
     */
    public String getCreate_content_type() {
        return "CREATE TABLE `content_type` ( `content_type_id` bigint(20) unsigned NOT NULL default '0', `name` varchar(50) NOT NULL default '', `description` varchar(255) NOT NULL default '', `template` longtext NOT NULL, `last_modified` bigint(20) NOT NULL default '0', `dynamic` char(1) NOT NULL default 'N', `application` bigint(20) unsigned NOT NULL default '1', PRIMARY KEY  (`content_type_id`), UNIQUE KEY `content_type_id` (`content_type_id`,`last_modified`), UNIQUE KEY `content_type_id_2` (`content_type_id`,`last_modified`), KEY `application` (`application`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8; ";
    }

    /**
     * Same key shape as content_translation, but translation is text rather than longtext, so each
     * translated value is limited to MySQL's 65,535-byte text size.
     */
    public String getCreate_content_type_translation() {
        return "CREATE TABLE `content_type_translation` ( `content_type_id` bigint(20) unsigned NOT NULL default '0', `attribute` varchar(50) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `translation` text NOT NULL, PRIMARY KEY  (`content_type_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Stores a password per principal with who changed it and when. There is no primary or unique
     * key, so one principal can have several rows; the only index leads with principal then
     * password.
     */
    public String getCreate_credentials() {
        return "CREATE TABLE `credentials` ( `principal` VARCHAR(50) NOT NULL, `changed_by` VARCHAR(50), `changed_date` BIGINT NOT NULL, `password` VARCHAR(255) NOT NULL, INDEX ( `principal`, `password` ) ) ENGINE=InnoDB CHARSET=utf8";
    }

    /**
     * Attribute values attached to an owner named by a class and id pair and typed by a type_class
     * and type_id pair. No unique key exists, so several rows may share owner and name, with
     * value_order, language and country left to tell them apart. The join key's columns,
     * type_class, type_id and name, are the same three that form the unique key of
     * dsn_attribute_type.
     */
    public String getCreate_dsn_attribute() {
        return "CREATE TABLE `dsn_attribute` ( `type_class` varchar(155) NOT NULL default '', `type_id` varchar(80) NOT NULL default '', `owner_class` varchar(155) NOT NULL default '', `owner_id` varchar(80) NOT NULL default '', `name` varchar(50) NOT NULL default '', `language` varchar(2) default NULL, `country` varchar(2) default NULL, `value_order` int(11) NOT NULL default '0', `text_value` longtext, KEY `dsn_attribute_lookup` (`owner_class`,`owner_id`), KEY `dsn_attribute_join` (`type_class`,`type_id`,`name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Attribute definitions per type, with one definition per attribute name per type through the
     * unique key. required, multi_valued and multi_lingual are NOT NULL char(1) with an
     * empty-string default, so an insert that omits them stores '' rather than 'Y' or 'N'.
     */
    public String getCreate_dsn_attribute_type() {
        return "CREATE TABLE `dsn_attribute_type` ( `type_class` varchar(155) NOT NULL default '', `type_id` varchar(80) NOT NULL default '', `name` varchar(50) NOT NULL default '', `data_type` varchar(20) NOT NULL default '', `required` char(1) NOT NULL default '', `multi_valued` char(1) NOT NULL default '', `multi_lingual` char(1) NOT NULL default '', `type_parameters` varchar(255) default NULL, UNIQUE KEY `dsn_attribute_type_pkidx` (`type_class`,`type_id`,`name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Translations under a unique (owner_class, owner_id, attribute, language, country) key.
     * owner_class and country allow NULL and MySQL unique indexes treat NULLs as distinct, so two
     * rows with country NULL and all other key columns equal are both accepted, whereas rows with
     * country 'US' are limited to one.
     */
    public String getCreate_dsn_translation() {
        return "CREATE TABLE `dsn_translation` ( `owner_class` varchar(100) default NULL, `owner_id` varchar(100) NOT NULL default '', `attribute` varchar(100) NOT NULL default '', `language` varchar(2) NOT NULL default '', `country` varchar(2) default NULL, `translation` text, UNIQUE KEY `xlat_idx` (`owner_class`,`owner_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Feeds keyed by feed_id, which has no default. The unique index on (url, filter) lets one URL
     * appear once per filter, so the same URL with two different filters gives two rows.
     * item_parser and logo are the only nullable columns; default_weight and frequency are NOT
     * NULL ints with no default.
     */
    public String getCreate_feed() {
        return "CREATE TABLE `feed` ( `feed_id` BIGINT NOT NULL PRIMARY KEY, `name` varchar(100) NOT NULL default '', `application` bigint(20) NOT NULL default '0', `default_weight` int NOT NULL, `category` varchar(100) NOT NULL, `entity` varchar(100) NOT NULL, `feed_parser` TEXT NOT NULL, `filter` VARCHAR(150) NOT NULL, `frequency` INT NOT NULL, `item_parser` TEXT, `link` TEXT NOT NULL, `logo` BIGINT(20), `url` VARCHAR(150) NOT NULL, UNIQUE INDEX ( url, filter ), INDEX ( category ), INDEX ( application ) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Per-group flags with no primary or unique key on group_id, so the table accepts more than
     * one row for a group. shared defaults to 'Y', notifications and admin to 'N', and shared and
     * notifications each have their own index.
     */
    public String getCreate_group_profile() {
        return "CREATE TABLE `group_profile` ( `group_id` varchar(50) NOT NULL default '', `shared` char(1) NOT NULL default 'Y', `notifications` char(1) NOT NULL default 'N', `admin` char(1) NOT NULL default 'N', INDEX ( `shared` ), INDEX ( `notifications` ) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Form labels keyed by label_id with one row per (form, field) pair. This table uses the
     * MyISAM engine and latin1 charset, unlike most tables here, so its writes take no part in
     * InnoDB transactions.
     */
    public String getCreate_label() {
        return "CREATE TABLE `label` ( `label_id` bigint(20) NOT NULL default '0', `form` bigint(20) NOT NULL default '0', `field` varchar(100) NOT NULL default '', PRIMARY KEY  (`label_id`), UNIQUE KEY `form` (`form`,`field`) ) ENGINE=MyISAM DEFAULT CHARSET=latin1;";
    }

    /**
     * Chooses one stylesheet per layout and theme: with the primary key on (layout_id, theme_id),
     * a layout used with three themes has three rows, one stylesheet each.
     */
    public String getCreate_layout_stylesheet() {
        return "CREATE TABLE `layout_stylesheet` ( `layout_id` bigint(20) NOT NULL default '0', `theme_id` bigint(20) unsigned NOT NULL default '0', `stylesheet_id` bigint(20) unsigned NOT NULL default '0', PRIMARY KEY  (`layout_id`,`theme_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Orders templates within a layout; display_order is part of the primary key, so two templates
     * cannot share a position in one layout, and template_id has its own index for finding the
     * layouts that use a template.
     */
    public String getCreate_layout_template() {
        return "CREATE TABLE `layout_template` ( `layout_id` bigint(20) NOT NULL default '0', `display_order` int(11) NOT NULL default '0', `template_id` bigint(20) NOT NULL default '0', PRIMARY KEY  (`layout_id`,`display_order`), KEY `layout_tpl_idx` (`template_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Link entries carrying a nullable page_id and a nullable url. No key is declared, including
     * on link_id, so duplicate link_id values are accepted and lookups by id have no index.
     * available and navigable default to 'Y'.
     */
    public String getCreate_link() {
        return "CREATE TABLE `link` ( `link_id` bigint(20) unsigned NOT NULL default '0', `page_id` bigint(20) unsigned default NULL, `url` text, `title` varchar(100) default NULL, `description` varchar(255) default NULL, `synopsis` text, `available` char(1) NOT NULL default 'Y', `navigable` char(1) NOT NULL default 'Y' ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Media versions keyed by version_id. (content_id, version_number) is unique, so content 9 can
     * hold versions 1, 2 and 3 but not two version 2s, and (media_type, key_name, version_number)
     * is unique too. The bytes sit in media_content under the same version_id. state defaults to
     * 'ACTIVE', media_type to 'IMAGE' and mime_type to 'application/octet-stream'.
     */
    public String getCreate_media() {
        return "CREATE TABLE `media` ( `version_id` bigint(20) NOT NULL default '0', `name` varchar(50) NOT NULL default '', `description` varchar(255) NOT NULL default '', `extension` varchar(5) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) default NULL, `media_group` bigint(20) unsigned NOT NULL default '0', `size` bigint(20) unsigned NOT NULL default '0', `height` int(10) unsigned NOT NULL default '0', `width` int(10) unsigned NOT NULL default '0', `key_name` varchar(50) NOT NULL default '', `encrypted` char(1) NOT NULL default 'N', `application` bigint(20) NOT NULL default '1', `activation` bigint(20) default NULL, `expiration` bigint(20) default NULL, `state` varchar(20) NOT NULL default 'ACTIVE', `created` bigint(20) NOT NULL default '10', `created_by` varchar(100) default NULL, `mime_type` varchar(100) NOT NULL default 'application/octet-stream', `content_id` bigint(20) NOT NULL default '0', `version_number` int(11) NOT NULL default '1', `media_type` varchar(20) NOT NULL default 'IMAGE', `version_notes` text NOT NULL, PRIMARY KEY  (`version_id`), UNIQUE KEY `media_vnum_idx` (`content_id`,`version_number`), UNIQUE KEY `media_name_idx` (`media_type`,`key_name`,`version_number`), KEY `media_group` (`media_group`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Holds one longblob per version_id, keeping binary data in its own table apart from the media
     * row with the same version_id.
     */
    public String getCreate_media_content() {
        return "CREATE TABLE `media_content` ( `version_id` bigint(20) NOT NULL default '0', `content` longblob NOT NULL, PRIMARY KEY  (`version_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Media groups whose name is unique across the whole table, not per application, so two
     * applications cannot each have a group with the same name. media_type is NOT NULL with an
     * empty-string default.
     */
    public String getCreate_media_group() {
        return "CREATE TABLE `media_group` ( `media_group_id` bigint(20) unsigned NOT NULL default '0', `name` varchar(50) NOT NULL default '', `last_modified` bigint(20) unsigned NOT NULL default '0', `application` bigint(20) unsigned NOT NULL default '0', `created` bigint(20) NOT NULL default '10', `created_by` varchar(100) default NULL, `last_modified_by` varchar(100) default NULL, `shared` char(1) NOT NULL default 'Y', `media_type` varchar(20) NOT NULL default '', PRIMARY KEY  (`media_group_id`), UNIQUE KEY `name` (`name`), UNIQUE KEY `media_group_id` (`media_group_id`,`last_modified`), KEY `application` (`application`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Maps each media_id to one version_id; media_id is the primary key, so a media item points at
     * exactly one version, and changing it means updating that row rather than inserting another.
     */
    public String getCreate_media_version() {
        return "CREATE TABLE `media_version` ( `media_id` bigint(20) NOT NULL default '0', `version_id` bigint(20) NOT NULL default '0', PRIMARY KEY  (`media_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Menu slots: the primary key (menu_id, link_number) numbers the slots of each menu, each
     * holding one link_id, so menu 4 with links at positions 0, 1 and 2 takes three rows.
     */
    public String getCreate_menu() {
        return "CREATE TABLE `menu` ( `menu_id` bigint(20) unsigned NOT NULL default '0', `link_number` int(10) unsigned NOT NULL default '0', `link_id` bigint(20) unsigned NOT NULL default '0', PRIMARY KEY  (`menu_id`,`link_number`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Translated menu attributes keyed by menu, attribute, language and country, with country
     * stored as '' by default.
     */
    public String getCreate_menu_translation() {
        return "CREATE TABLE `menu_translation` ( `menu_id` bigint(20) unsigned NOT NULL default '0', `attribute` varchar(50) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `translation` text NOT NULL, PRIMARY KEY  (`menu_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Pages with a unique name, a nullable parent_id and a nullable content_id; parent_id,
     * page_type_id and the (vendor, environment) pair are indexed. menu_id defaults to 0 yet
     * allows NULL, so code reading it may meet both. approved defaults to 'Y'; encrypted,
     * syndicated and for_campaigns default to 'N'.
     */
    public String getCreate_page() {
        return  "CREATE TABLE `page` ( `page_id` bigint(20) unsigned NOT NULL default '0', `content_id` bigint(20) unsigned default NULL, `parent_id` bigint(20) unsigned default NULL, `name` varchar(50) NOT NULL default '', `short_title` varchar(75) default '', `long_title` varchar(150) default '', `description` varchar(255) default '', `synopsis` text, `menu_id` bigint(20) unsigned default '0', `page_type_id` bigint(20) unsigned NOT NULL default '0', `keywords` text, `last_modified` bigint(20) unsigned NOT NULL default '0', `approved` char(1) NOT NULL default 'Y', `approver` bigint(20) unsigned default NULL, `encrypted` char(1) NOT NULL default 'N', `vendor` int(11) NOT NULL default '0', `environment` int(11) NOT NULL default '0', `syndicated` char(1) NOT NULL default 'N', `for_campaigns` char(1) NOT NULL default 'N', PRIMARY KEY  (`page_id`), UNIQUE KEY `name` (`name`), KEY `parent_id` (`parent_id`), KEY `page_type_id` (`page_type_id`), KEY `vendor` (`vendor`,`environment`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * One stylesheet per page and theme, with the same (id, theme_id) primary key shape as
     * layout_stylesheet.
     */
    public String getCreate_page_stylesheet() {
        return "CREATE TABLE `page_stylesheet` ( `page_id` bigint(20) unsigned NOT NULL default '0', `stylesheet_id` bigint(20) unsigned NOT NULL default '0', `theme_id` bigint(20) unsigned NOT NULL default '0', PRIMARY KEY  (`page_id`,`theme_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Translated page attributes with a longtext translation, keyed by page, attribute, language
     * and country.
     */
    public String getCreate_page_translation() {
        return "CREATE TABLE `page_translation` ( `page_id` bigint(20) unsigned NOT NULL default '0', `attribute` varchar(50) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `translation` longtext NOT NULL, PRIMARY KEY  (`page_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Page types unique by (name, application), so two applications may each define a type with
     * the same name. content_count defaults to 1, cacheable to 'Y', shared to 'N' and mime_type to
     * 'text/html'.
     */
    public String getCreate_page_type() {
        return "CREATE TABLE `page_type` ( `page_type_id` bigint(20) unsigned NOT NULL default '0', `name` varchar(50) NOT NULL default '', `last_modified` bigint(20) NOT NULL default '0', `template` bigint(20) unsigned NOT NULL default '0', `default_theme` bigint(20) unsigned default NULL, `application` bigint(20) unsigned NOT NULL default '1', `mime_type` varchar(100) NOT NULL default 'text/html', `cacheable` char(1) NOT NULL default 'Y', `last_modified_by` varchar(100) default NULL, `created_by` varchar(100) default NULL, `created` bigint(20) NOT NULL default '10', `content_count` int(11) NOT NULL default '1', `shared` char(1) NOT NULL default 'N', PRIMARY KEY  (`page_type_id`), UNIQUE KEY `page_type_id` (`page_type_id`,`last_modified`), UNIQUE KEY `layout_name_idx` (`name`,`application`), KEY `application` (`application`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * One row per page view, with viewed as a bigint and separate year, month, date, hour, minute
     * and day-of-week ints. Keys b1 to b4 are successive tails of year, month, date, hour, so a
     * filter on month and date can use b2 and one on hour alone can use b4; pv_full_idx puts
     * application first. No ENGINE or CHARSET clause is given, so server defaults apply.
     */
    public String getCreate_page_view() {
        return "CREATE TABLE `page_view` ( `view_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `page` bigint(20) NOT NULL default '0', `session` bigint(20) NOT NULL default '0', `viewed` bigint(20) NOT NULL default '0', `view_date` int(11) NOT NULL default '0', `view_day_of_week` int(11) NOT NULL default '0', `view_hour` int(11) NOT NULL default '0', `view_minute` int(11) NOT NULL default '0', `view_month` int(11) NOT NULL default '0', `view_year` int(11) NOT NULL default '0', `application` bigint(20) NOT NULL default '1', PRIMARY KEY  (`view_id`), KEY `name` (`name`), KEY `page` (`page`), KEY `session` (`session`), KEY `viewed` (`viewed`), KEY `pv_full_idx` ( `application`, `view_year`, `view_month`, `view_date`, `view_hour` ), KEY `b1` (`view_year`,`view_month`,`view_date`,`view_hour`), KEY `b2` (`view_month`,`view_date`,`view_hour`), KEY `b3` (`view_date`,`view_hour`), KEY `b4` (`view_hour`), KEY `b5` (`view_day_of_week`) )";
    }

    /**
     * Named preference text per principal with no key, so nothing stops two rows with the same
     * principal_id and name, and reads by principal have no index.
     */
    public String getCreate_preferences() {
        return "CREATE TABLE `preferences` ( `principal_id` varchar(50) NOT NULL default '', `name` varchar(100) NOT NULL default '', `preference` text NOT NULL ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Registered users keyed by system_id with a unique user_id. created and last_modified are NOT
     * NULL bigints with no default; password_change_required defaults to 'Y', so a row inserted
     * without it is flagged. email, active and names are indexed, with last_name before first_name
     * in one key.
     */
    public String getCreate_registered_principal() {
        return "CREATE TABLE `registered_principal` ( `system_id` varchar(50) NOT NULL default '', `user_id` varchar(50) NOT NULL default '', `active` CHAR(1) NOT NULL DEFAULT 'Y', `created` BIGINT NOT NULL, `created_by` varchar(50), `last_modified` BIGINT NOT NULL, `last_modified_by` VARCHAR(50), `locale` varchar(10) default NULL, `theme` bigint(20) unsigned default NULL, `first_name` varchar(100) default NULL, `middle_name` VARCHAR(100), `title` VARCHAR(100), `suffix` VARCHAR(100), `position` VARCHAR(100), `last_name` varchar(100) default NULL, `email` varchar(100) default NULL, `web_site` text, `password_change_required` char(1) NOT NULL default 'Y', `company` varchar(255) default NULL, PRIMARY KEY  (`system_id`), UNIQUE KEY `user_id` (`user_id`), KEY `act_idx` ( `active` ), KEY `email` (`email`), KEY `last_name` (`last_name`,`first_name`), KEY `first_name` (`first_name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Membership of users in groups; the primary key on (system_id, group_id) lets a user join a
     * group once, and because system_id leads, lookups by group_id alone have no index.
     */
    public String getCreate_registered_principal_user_group() {
        return "CREATE TABLE `registered_principal_user_group` ( `system_id` varchar(50) NOT NULL default '', `group_id` varchar(50) NOT NULL default '', PRIMARY KEY  (`system_id`,`group_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Roles keyed by a varchar role_id with a unique name; description is NOT NULL with an empty
     * default.
     */
    public String getCreate_role() {
        return "CREATE TABLE `role` ( `name` varchar(50) NOT NULL default '', `description` varchar(255) NOT NULL default '', `role_id` varchar(50) NOT NULL default '', PRIMARY KEY  (`role_id`), UNIQUE KEY `name` (`name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Permissions keyed by role_permission_id, which has no default; the unique index on (role_id,
     * action) gives each role one row per action number, and permission defaults to 'DEFAULT'.
     */
    public String getCreate_role_permission() {
        return "CREATE TABLE `role_permission` ( `role_permission_id` BIGINT NOT NULL PRIMARY KEY, `role_id` varchar(50) NOT NULL default '', `action` int(11) NOT NULL default '0', `permission` varchar(10) NOT NULL default 'DEFAULT', UNIQUE INDEX  (`role_id`,`action`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Search rows, one per page, language and country by primary key. The FULLTEXT key spans
     * keywords, name, content, synopsis, description and attributes, and a MATCH that uses it must
     * list those same columns. The table uses MyISAM, and the newline inside the string is
     * whitespace to MySQL.
     */
    public String getCreate_search() {
        return "CREATE TABLE `search` ( `content_id` bigint(20) unsigned NOT NULL default '0', `content` longtext NOT NULL, `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `name` varchar(50) NOT NULL default '', `page_id` bigint(20) unsigned NOT NULL default '0', `short_title` varchar(100) NOT NULL default '', `long_title` varchar(255) NOT NULL default '', `keywords` text NOT NULL, `description` text NOT NULL, `synopsis` text NOT NULL, `attributes` longtext NOT NULL, PRIMARY KEY  (`page_id`,`language`,`country`), FULLTEXT KEY `keywords` (`keywords`,`name`,`content`,`synopsis`,`description`,`attributes`) \n"
             + ") ENGINE=MyISAM DEFAULT CHARSET=utf8;";
    }

    /**
     * Named counters: one row per name, with next_key, last_update and spacing as unsigned bigints
     * defaulting to 0. Both secondary keys lead with name, so every lookup they serve is by name
     * first.
     */
    public String getCreate_sequencer() {
        return "CREATE TABLE `sequencer` ( `name` varchar(255) NOT NULL default '', `next_key` bigint(20) unsigned NOT NULL default '0', `last_update` bigint(20) unsigned NOT NULL default '0', `spacing` bigint(20) unsigned NOT NULL default '0', PRIMARY KEY  (`name`), UNIQUE KEY `name` (`name`,`last_update`), KEY `name_2` (`name`,`next_key`,`last_update`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Stories with a unique guid, so inserting a second row with an existing guid fails. category
     * and publication share an index with category first, so a category filter can also use it to
     * bound or order by publication; feed and story_image are nullable, and weight defaults to 0.
     */
    public String getCreate_story() {
        return "CREATE TABLE `story` ( `story_id` BIGINT NOT NULL PRIMARY KEY, `application` BIGINT NOT NULL, `author` VARCHAR(255), `category` VARCHAR(100) NOT NULL, `content` LONGTEXT, `description` TEXT NOT NULL, `expiration` BIGINT, `guid` VARCHAR(255) NOT NULL, `last_modified` BIGINT NOT NULL, `last_modified_by` VARCHAR(100), `link` TEXT NOT NULL, `publication` BIGINT NOT NULL, `feed` BIGINT, `story_image` BIGINT, `title` varchar(255) NOT NULL, `weight` INT NOT NULL DEFAULT 0, UNIQUE INDEX ( guid ), INDEX ( application ), INDEX ( author ), INDEX ( category, publication ), INDEX ( publication ), INDEX ( feed ) ) ENGINE=InnoDB CHARSET=utf8";

    }

    /**
     * Stylesheets with longtext source, linked to a theme by an indexed theme_id; unlike template
     * and content, name here is not unique.
     */
    public String getCreate_stylesheet() {
        return "CREATE TABLE `stylesheet` ( `stylesheet_id` bigint(20) unsigned NOT NULL default '0', `theme_id` bigint(20) unsigned NOT NULL default '0', `source` longtext NOT NULL, `name` varchar(50) NOT NULL default '', `description` varchar(255) NOT NULL default '', `last_modified` bigint(20) NOT NULL default '0', PRIMARY KEY  (`stylesheet_id`), UNIQUE KEY `stylesheet_id` (`stylesheet_id`,`last_modified`), KEY `theme_id` (`theme_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Translated stylesheet attributes with longtext translations, keyed by stylesheet, attribute,
     * language and country.
     */
    public String getCreate_stylesheet_translation() {
        return "CREATE TABLE `stylesheet_translation` ( `stylesheet_id` bigint(20) unsigned NOT NULL default '0', `attribute` varchar(50) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `translation` longtext NOT NULL, PRIMARY KEY  (`stylesheet_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Templates with a unique name and longtext source; is_page defaults to 'N', and the (vendor,
     * environment) pair and application each have an index.
     */
    public String getCreate_template() {
        return "CREATE TABLE `template` ( `template_id` bigint(20) unsigned NOT NULL default '0', `description` varchar(255) NOT NULL default '', `name` varchar(50) NOT NULL default '', `source` longtext NOT NULL, `last_modified` bigint(20) NOT NULL default '0', `is_page` char(1) NOT NULL default 'N', `vendor` int(10) unsigned NOT NULL default '0', `environment` int(10) unsigned NOT NULL default '0', `application` bigint(20) unsigned NOT NULL default '0', PRIMARY KEY  (`template_id`), UNIQUE KEY `name` (`name`), UNIQUE KEY `template_id` (`template_id`,`last_modified`), KEY `vendor` (`vendor`,`environment`), KEY `application` (`application`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Translated template attributes; translation is text, not longtext, so each value is limited
     * to 65,535 bytes.
     */
    public String getCreate_template_translation() {
        return "CREATE TABLE `template_translation` ( `template_id` bigint(20) unsigned NOT NULL default '0', `attribute` varchar(50) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `translation` text NOT NULL, PRIMARY KEY  (`template_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Themes keyed by theme_id, with application defaulting to 1 and indexed; name is not unique.
     */
    public String getCreate_theme() {
        return "CREATE TABLE `theme` ( `theme_id` bigint(20) unsigned NOT NULL default '0', `name` varchar(50) NOT NULL default '', `description` varchar(255) NOT NULL default '', `last_modified` bigint(20) NOT NULL default '0', `application` bigint(20) unsigned NOT NULL default '1', PRIMARY KEY  (`theme_id`), UNIQUE KEY `theme_id` (`theme_id`,`last_modified`), KEY `application` (`application`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Translated theme attributes keyed by theme, attribute, language and country.
     */
    public String getCreate_theme_translation() {
        return "CREATE TABLE `theme_translation` ( `theme_id` bigint(20) unsigned NOT NULL default '0', `attribute` varchar(50) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `translation` text NOT NULL, PRIMARY KEY  (`theme_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Translations for any object, with a primary key leading with object_type, then object_id,
     * attribute, language and country, so one object id can carry translations under different
     * types. object_id is varchar(70) defaulting to '0', so an insert that omits it stores the
     * string '0'.
     */
    public String getCreate_translation() {
        return "CREATE TABLE `translation` ( `object_id` varchar(70) NOT NULL default '0', `attribute` varchar(50) NOT NULL default '', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) NOT NULL default '', `translation` text NOT NULL, `object_type` varchar(200) NOT NULL default '', PRIMARY KEY  (`object_type`,`object_id`,`attribute`,`language`,`country`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Groups keyed by a varchar group_id; name is not unique, created and last_modified have no
     * default, and active defaults to 'Y'.
     */
    public String getCreate_user_group() {
        return "CREATE TABLE `user_group` ( `group_id` varchar(50) NOT NULL default '', `active` CHAR(1) NOT NULL DEFAULT 'Y', `name` varchar(50) NOT NULL default '', `created` BIGINT NOT NULL, `created_by` varchar(50), `last_modified` BIGINT NOT NULL, `last_modified_by` VARCHAR(50), PRIMARY KEY  (`group_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Per-session rows. Entry and exit are held both as bigints and as split year, month, date,
     * hour, minute and day-of-week ints; a1, a6, a7 and a8 index successive tails of the entry
     * chain and a2 to a5 the exit chain, so a8 serves entry hour alone. latitude and longitude are
     * doubles. As in page_view, no engine or charset is named, so server defaults apply.
     */
    public String getCreate_user_session() {
        return "CREATE TABLE `user_session` (`session_id` bigint(20) NOT NULL default '0', `browser` varchar(255) default NULL, `browser_version` varchar(30) default NULL, `campaign` bigint(20) default NULL, `conversion_time` bigint(20) default NULL, `duration` bigint(20) NOT NULL default '0', `entry` bigint(20) default NULL, `entry_date` int(11) default NULL, `entry_day_of_week` int(11) default NULL, `entry_hour` int(11) default NULL, `entry_minute` int(11) default NULL, `entry_month` int(11) default NULL, `entry_year` int(11) default NULL, `entry_page` bigint(20) default NULL, `exit` bigint(20) default NULL, `exit_date` int(11) default NULL, `exit_day_of_week` int(11) default NULL, `exit_hour` int(11) default NULL, `exit_minute` int(11) default NULL, `exit_month` int(11) default NULL, `exit_year` int(11) default NULL, `exit_page` bigint(20) default NULL, `ip_address` varchar(255) NOT NULL default '', `logged_in` bigint(20) default NULL, `logged_out` bigint(20) default NULL, `platform` varchar(255) default NULL, `platform_version` varchar(30) default NULL, `principal` varchar(100) default NULL, `referer_domain` varchar(100) default NULL, `referer_host` varchar(200) default NULL, `referer_url` varchar(255) default NULL, `remote_domain` varchar(100) default NULL, `remote_host` varchar(200) default NULL, `user_agent` varchar(255) NOT NULL default '', `prior_session` bigint(20) default NULL, `area_code` varchar(5) default NULL, `city` varchar(100) default NULL, `country_code` varchar(2) default NULL, `dma_code` varchar(3) default NULL, `latitude` double default NULL, `longitude` double default NULL, `organization` varchar(100) default NULL, `postal_code` varchar(100) default NULL, `region` varchar(100) default NULL, PRIMARY KEY  (`session_id`), KEY `us_ac_idx` ( `area_code` ), KEY `us_city_idx` ( `city` ), KEY `us_cc_idx` ( `country_code` ), KEY `us_dma_idx` ( `dma_code` ), KEY `us_org_idx` ( `organization` ), KEY `us_zip_idx` ( `postal_code` ), KEY `us_state_idx` ( `region` ), KEY `browser` (`browser`,`browser_version`), KEY `platform` (`platform`,`platform_version`), KEY `campaign` (`campaign`), KEY `conversion_time` (`conversion_time`), KEY `entry` (`entry`), KEY `entry_page` (`entry_page`), KEY `exit` (`exit`), KEY `exit_page` (`exit_page`), KEY `ip_address` (`ip_address`), KEY `logged_in` (`logged_in`), KEY `logged_out` (`logged_out`), KEY `principal` (`principal`), KEY `referer_domain` (`referer_domain`), KEY `referer_host` (`referer_host`), KEY `remote_domain` (`remote_domain`), KEY `remote_host` (`remote_host`), KEY `user_agent` (`user_agent`), KEY `a1` (`entry_year`,`entry_month`,`entry_date`,`entry_hour`), KEY `a2` (`exit_year`,`exit_month`,`exit_date`,`exit_hour`), KEY `a3` (`exit_month`,`exit_date`,`exit_hour`), KEY `a4` (`exit_date`,`exit_hour`), KEY `a5` (`exit_hour`), KEY `a6` (`entry_month`,`entry_date`,`entry_hour`), KEY `a7` (`entry_date`,`entry_hour`), KEY `a8` (`entry_hour`), KEY `c1` (`entry_day_of_week`), KEY `c2` (`exit_day_of_week`) )";
    }

    /**
     * Addresses of a web site; the primary key (web_site_id, address) lets one site have several
     * addresses, each with its own home page, theme, language and SSL flag. address defaults to
     * 'localhost'.
     */
    public String getCreate_web_address() {
        return "CREATE TABLE `web_address` ( `web_site_id` bigint(20) unsigned NOT NULL default '0', `address` varchar(255) NOT NULL default 'localhost', `theme` bigint(20) unsigned default NULL, `home_page` bigint(20) unsigned NOT NULL default '0', `using_ssl` char(1) NOT NULL default 'N', `language` varchar(2) NOT NULL default 'en', `country` varchar(2) default NULL, `cookie_domain` varchar(255) default NULL, PRIMARY KEY  (`web_site_id`,`address`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Web sites keyed by web_site_id, with port defaulting to 80 and ssl_port to 443, the standard
     * HTTP and HTTPS ports; login_page and password_page are nullable bigints.
     */
    public String getCreate_web_site() {
        return "CREATE TABLE `web_site` ( `main_address` varchar(255) NOT NULL default '', `name` varchar(255) NOT NULL default '', `port` int(11) NOT NULL default '80', `ssl_port` int(11) NOT NULL default '443', `web_site_id` bigint(20) unsigned NOT NULL default '0', `vendor` int(10) unsigned NOT NULL default '0', `last_modified` bigint(20) NOT NULL default '0', `login_page` bigint(20) unsigned default NULL, `password_page` bigint(20) unsigned default NULL, PRIMARY KEY  (`web_site_id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    }

    /**
     * Audiences with a unique but nullable principal, so many audiences may have no principal
     * while any one principal maps to at most one audience; name and industry are indexed but not
     * unique.
     */
    public String getCreate_audience() {
        return "CREATE TABLE `audience` ( `audience_id` bigint(20) NOT NULL default '0', `created` bigint(20) NOT NULL default '0', `created_by` varchar(100) default NULL, `last_modified` bigint(20) NOT NULL default '0', `last_modified_by` varchar(100) default NULL, `industry` bigint(20) default NULL, `large_logo` bigint(20) default NULL, `principal` varchar(100) default NULL, `small_logo` bigint(20) default NULL, `name` varchar(255) NOT NULL default '', PRIMARY KEY  (`audience_id`), UNIQUE KEY `principal` (`principal`), KEY `industry` (`industry`), KEY `audience_name` (`name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Industries whose name and sic_code are indexed but not unique; sic_code is a nullable
     * varchar(10).
     */
    public String getCreate_industry() {
        return "CREATE TABLE `industry` ( `industry_id` bigint(20) NOT NULL default '0', `created` bigint(20) NOT NULL default '0', `created_by` varchar(100) default NULL, `last_modified` bigint(20) NOT NULL default '0', `last_modified_by` varchar(100) default NULL, `name` varchar(255) NOT NULL default '', `sic_code` varchar(10) default NULL, PRIMARY KEY  (`industry_id`), KEY `name` (`name`), KEY `sic_code` (`sic_code`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Portals with application, audience, landing_page and profile all NOT NULL defaulting to 0,
     * and a nullable industry. Two keys lead with application, pairing it with audience in one and
     * industry in the other.
     */
    public String getCreate_portal() {
        return "CREATE TABLE `portal` ( `portal_id` bigint(20) NOT NULL default '0', `created` bigint(20) NOT NULL default '0', `created_by` varchar(100) default NULL, `last_modified` bigint(20) NOT NULL default '0', `last_modified_by` varchar(100) default NULL, `application` bigint(20) NOT NULL default '0', `audience` bigint(20) NOT NULL default '0', `industry` bigint(20) default NULL, `landing_page` bigint(20) NOT NULL default '0', `large_logo` bigint(20) default NULL, `name` varchar(255) NOT NULL default '', `presentation` bigint(20) default NULL, `small_logo` bigint(20) default NULL, `profile` bigint(20) NOT NULL default '0', PRIMARY KEY  (`portal_id`), KEY `name` (`name`), KEY `application` (`application`), KEY `theme` (`profile`), KEY `application_2` (`application`,`audience`), KEY `application_3` (`application`,`industry`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

    /**
     * Profiles unique by (application, name), so a name can repeat only across applications;
     * skeleton is NOT NULL defaulting to 0, and the three group columns are nullable.
     */
    public String getCreate_profile() {
        return "CREATE TABLE `profile` ( `profile_id` bigint(20) NOT NULL default '0', `created` bigint(20) NOT NULL default '0', `created_by` varchar(100) default NULL, `last_modified` bigint(20) NOT NULL default '0', `last_modified_by` varchar(100) default NULL, `application` bigint(20) NOT NULL default '0', `large_logo_group` bigint(20) default NULL, `name` varchar(100) NOT NULL default '', `portal_builder` text, `presentation_group` bigint(20) default NULL, `skeleton` bigint(20) NOT NULL default '0', `small_logo_group` bigint(20) default NULL, PRIMARY KEY  (`profile_id`), UNIQUE KEY `application` (`application`,`name`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }

}
