-- Stand-in data for the cluster object manager (see README.md): the tables and columns that
-- cmrecovercl reads, holding a sample continental cluster. Load it with H2's RunScript.
-- Sample: primary clusters primaryA (in alarm) and primaryB (up), recovered by the local cluster
-- recovery on nodes node1 and node2; the monitor package runs on node1 (localhost).

CREATE TABLE SGCluster (id VARCHAR PRIMARY KEY, status VARCHAR);
CREATE TABLE DRContinentalCluster (id VARCHAR PRIMARY KEY);
CREATE TABLE DRContinentalClusterClusterContainment (containerId VARCHAR, containeeId VARCHAR, clusterName VARCHAR);
CREATE TABLE DRClusterRecoveryConnection (objectId1 VARCHAR, objectId2 VARCHAR, status VARCHAR,
  lastKnownStatus VARCHAR, timeStatusLastSeen VARCHAR, timeStatusExpires VARCHAR);
CREATE TABLE DRContinentalClusterPackageRecoveryGroupContainment (containerId VARCHAR, containeeId VARCHAR);
CREATE TABLE DRPackageRecoveryGroup (id VARCHAR PRIMARY KEY, name VARCHAR);
CREATE TABLE DRPackageRecoveryGroupPackageConnection (objectId1 VARCHAR, objectId2 VARCHAR,
  priority INT, clusterId VARCHAR, packageName VARCHAR);
CREATE TABLE DRPackageDataDependencyConnection (objectId1 VARCHAR, objectId2 VARCHAR, connecteePackageName VARCHAR);
CREATE TABLE SGNodePackage (id VARCHAR PRIMARY KEY, enabled BOOLEAN);
CREATE TABLE CMNode (id VARCHAR PRIMARY KEY, name VARCHAR, fullHostName VARCHAR);
CREATE TABLE SGClusterNodeContainment (containerId VARCHAR, containeeId VARCHAR);
CREATE TABLE DRSentryPackageConnection (objectId1 VARCHAR, objectId2 VARCHAR);
CREATE TABLE SGPackageNodeConnection (objectId1 VARCHAR, objectId2 VARCHAR, status VARCHAR);

INSERT INTO SGCluster VALUES ('c3', 'up');
INSERT INTO DRContinentalCluster VALUES ('cc1');
INSERT INTO DRContinentalClusterClusterContainment VALUES
  ('cc1', 'c1', 'primaryA'), ('cc1', 'c2', 'primaryB'), ('cc1', 'c3', 'recovery');
-- Times in milliseconds since the epoch; the status expires in 2100.
INSERT INTO DRClusterRecoveryConnection VALUES
  ('c1', 'c3', 'primaryFailed', 'primaryFailed', '1796083200000', '4102444800000'),
  ('c2', 'c3', 'primaryEnabled', 'primaryEnabled', '1796083200000', '4102444800000');

INSERT INTO DRContinentalClusterPackageRecoveryGroupContainment VALUES ('cc1', 'g1'), ('cc1', 'g2'), ('cc1', 'g3');
INSERT INTO DRPackageRecoveryGroup VALUES ('g1', 'salesRG'), ('g2', 'hrRG'), ('g3', 'webRG');
-- Priority 1 is the primary package, 2 the recovery package.
INSERT INTO DRPackageRecoveryGroupPackageConnection VALUES
  ('g1', 'p1', 1, 'c1', 'salesPkg'), ('g1', 'p2', 2, 'c3', 'salesRecPkg'),
  ('g2', 'p3', 1, 'c1', 'hrPkg'), ('g2', 'p4', 2, 'c3', 'hrRecPkg'),
  ('g3', 'p5', 1, 'c2', 'webPkg'), ('g3', 'p6', 2, 'c3', 'webRecPkg');
-- salesRecPkg depends on the data receiver package salesRcvPkg.
INSERT INTO DRPackageDataDependencyConnection VALUES ('p2', 'p7', 'salesRcvPkg');

-- The recovery cluster's packages: recovery packages, the data receiver and the monitor package.
INSERT INTO SGNodePackage VALUES ('p2', FALSE), ('p4', FALSE), ('p6', FALSE), ('p7', TRUE), ('p8', TRUE);
INSERT INTO CMNode VALUES ('n1', 'node1', 'localhost'), ('n2', 'node2', 'node2.recovery');
INSERT INTO SGClusterNodeContainment VALUES ('c3', 'n1'), ('c3', 'n2');
INSERT INTO DRSentryPackageConnection VALUES ('c3', 'p8');
INSERT INTO SGPackageNodeConnection VALUES ('p8', 'n1', 'up'), ('p7', 'n2', 'up');
