-- A small policy store: two roles and groups, database/URI privileges (two URIs on hdfs://old-host), one
-- generic-model privilege, a path mapping with its paths, one path and one permission change.
INSERT INTO "SENTRY_ROLE" VALUES (1, 'analyst', 1600000000000), (2, 'etl', 1600000000000);
INSERT INTO "SENTRY_GROUP" VALUES (1, 'analysts', 1600000000000), (2, 'etl_users', 1600000000000);
INSERT INTO "SENTRY_DB_PRIVILEGE" VALUES (1, 'DATABASE', 'server1', 'sales', '__NULL__', '__NULL__', '__NULL__', 'select', 1600000000000, 'N'), (2, 'URI', 'server1', '__NULL__', '__NULL__', '__NULL__', 'hdfs://old-host/data/sales', 'all', 1600000000000, 'N'), (3, 'URI', 'server1', '__NULL__', '__NULL__', '__NULL__', 'hdfs://old-host/data/etl', 'all', 1600000000000, 'Y');
INSERT INTO "SENTRY_ROLE_DB_PRIVILEGE_MAP" VALUES (1, 1, 'admin'), (1, 2, 'admin'), (2, 3, NULL);
INSERT INTO "SENTRY_ROLE_GROUP_MAP" VALUES (1, 1, 'admin'), (2, 2, NULL);
INSERT INTO "SENTRY_GM_PRIVILEGE" VALUES (1, 'solr', 'service1', 'c1', '__NULL__', '__NULL__', '__NULL__', 'Collection', '__NULL__', '__NULL__', '__NULL__', 'query', 'COLLECTION', 1600000000000, 'N');
INSERT INTO "SENTRY_ROLE_GM_PRIVILEGE_MAP" VALUES (1, 1);
INSERT INTO "SENTRY_PATH_CHANGE" VALUES (1, 'a94a8fe5ccb19ba61c4c0873d391e987982fbbd3', 1600000000000, '{"op":"add"}');
INSERT INTO "SENTRY_PERM_CHANGE" VALUES (1, 1600000000000, '{"grant":"select"}');
INSERT INTO "AUTHZ_PATHS_SNAPSHOT_ID" VALUES (7);
INSERT INTO "AUTHZ_PATHS_MAPPING" VALUES (1, 'sales.orders', 1600000000000, 7);
INSERT INTO "AUTHZ_PATH" VALUES (1, 'data/sales/orders', 1), (2, 'data/sales/orders/p=1', 1);
