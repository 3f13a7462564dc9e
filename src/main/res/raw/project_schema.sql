-- The project database that RecordLoader and the selector fields read: models (MFTAB), their
-- connections (MFODB), remote servers (MFSYN), stored procedures (MFSPH) and fixed answers (MFPGR).
Create Table MFTAB (TABTAB Text, TABIDP Integer);
Create Table MFODB (ODBIDP Integer, ODBTYP Integer, ODBODB Text, ODBDBN Text, ODBOUS Text, ODBOPW Text, ODBOLP Text, ODBPRT Text, ODBCST Text, ODBNUM Integer, ODBLTM Text, ODBRTM Text, ODBUAQ Text, ODBNLO Text, ODBPRF Text, ODBPTH Text);
Create Table MFSYN (SYNNUM Integer, SYNSRV Text, SYNPRT Text, SYNTMO Text, SYNTNT Text, SYNTMW Text, SYNMPW Text, SYNENC Text);
Create Table MFSPH (SPHIDS Integer, SPHIDP Integer, SPHNOM Text);
Create Table MFPGR (PGRIDJ Integer, PGRIDC Integer, PGRPOS Integer, PGRRSP Text, PGRSCR Text);
