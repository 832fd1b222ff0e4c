// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

/** Names how a connection authenticates; the stand-in's database login stands for both kinds. */
public class CMHostBasedAuthenProvider
{
}
