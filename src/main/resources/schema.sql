-- Tables of ai-gai-core. Entity x is stored in table t_x; property p in column f + p without
-- underscores; an entry's rows carry fentryid (their key) and fid (the parent id).
-- Entry tables are named in entry-tables.properties beside this file.

CREATE TABLE IF NOT EXISTS t_gai_repo_info (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fuseorg VARCHAR(100),
    fmodifytime TIMESTAMP,
    findexmethod VARCHAR(100),
    ffiletotal INT DEFAULT 0,
    fstatus VARCHAR(1) DEFAULT 'A',
    ftype VARCHAR(50),
    fdesc VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS t_gai_repo_doc_manage (
    fentryid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fid BIGINT NOT NULL,
    ffilename VARCHAR(500),
    ffiletype VARCHAR(50),
    ffilepath VARCHAR(1000),
    furl VARCHAR(1000),
    ftitle VARCHAR(500),
    ffilesize BIGINT DEFAULT 0,
    fstringnum BIGINT DEFAULT 0,
    fhitnum BIGINT DEFAULT 0,
    fcreatedate TIMESTAMP,
    ffiletmppath VARCHAR(1000),
    ffilesource VARCHAR(50),
    ffilestatus VARCHAR(1) DEFAULT 'A'
);

CREATE TABLE IF NOT EXISTS t_gai_text_chunk (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fstatus VARCHAR(1) DEFAULT 'A',
    frepoid BIGINT,
    ffileid BIGINT,
    fpageid INT,
    forder INT,
    fcontent CLOB,
    fcontenttag CLOB,
    fcodecontent CLOB,
    fcodecontenttag CLOB,
    fstrigtotal INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_aicc_service (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fsupportstream BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS t_gai_tenant_agreement (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    ftenantid VARCHAR(100),
    fisagree BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS t_gai_user_agreement (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fuser BIGINT,
    fisagree BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS t_gai_prompt (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fprompt CLOB,
    fisencrypted BOOLEAN DEFAULT FALSE,
    flanguagemodel VARCHAR(100),
    fmodelstyle VARCHAR(50),
    fremembercount INT DEFAULT 0,
    fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_gai_prompt_out_var (
    fentryid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fid BIGINT NOT NULL,
    foutvar VARCHAR(200),
    foutvarname VARCHAR(200),
    foutvartype VARCHAR(50),
    foutjsonanalysis BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS t_gai_prompt_repo (
    fentryid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fid BIGINT NOT NULL,
    frepoid BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_process (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fdesc VARCHAR(1000),
    fappid VARCHAR(100),
    fenable BOOLEAN DEFAULT TRUE,
    fflowdata CLOB
);

CREATE TABLE IF NOT EXISTS t_gai_operation (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fappid VARCHAR(100),
    fservicename VARCHAR(500),
    faction VARCHAR(200),
    foperationtype VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_gai_assistant (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fpromptid BIGINT DEFAULT 0,
    fpicture VARCHAR(1000),
    fisdefault BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS t_gai_chat_history (
    fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fchatsessionid VARCHAR(100),
    fpromptid BIGINT DEFAULT 0,
    frole INT,
    forder INT,
    fcontent CLOB,
    fcreatetime TIMESTAMP
);
