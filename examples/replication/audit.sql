-- What the Hive audit hook would log for source.sql: 1 created the table, 2 added its partition (whose files the launcher copies)
INSERT INTO repl_demo.audit_log (id, command_type) VALUES (1, 'CREATETABLE'), (2, 'ALTERTABLE_ADDPARTS');
INSERT INTO repl_demo.audit_objects (audit_log_id, category, type, name) VALUES (1, 'OUTPUT', 'TABLE', 'repl_demo@sales'),
  (2, 'INPUT', 'TABLE', 'repl_demo@sales'), (2, 'OUTPUT', 'PARTITION', 'repl_demo@sales@ds=2024');
