INSERT INTO main.${tableName} (${insertColumnList}) SELECT ${selectColumnList} FROM ${dbAlias}.${tableName};
