<?xml version="1.0" encoding="UTF-8"?>
<!-- Second pass: turns the prepared page into an xsl:stylesheet. xsl:import comes first, then the
     top-level xsl:param, xsl:include, xsl:output and xsl:template found on the page, then one
     template matching "/" that holds the rest of the page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:variable name="XSL" select="'http://www.w3.org/1999/XSL/Transform'"/>

  <xsl:template match="/">
    <xsl:element name="xsl:stylesheet" namespace="{$XSL}">
      <xsl:attribute name="version">1.0</xsl:attribute>
      <xsl:copy-of select="//xsl:import"/>
      <xsl:copy-of select="//xsl:param[not(ancestor::xsl:template)]"/>
      <xsl:copy-of select="//xsl:include | //xsl:output | //xsl:template"/>
      <xsl:element name="xsl:template" namespace="{$XSL}">
        <xsl:attribute name="match">/</xsl:attribute>
        <xsl:apply-templates select="node()"/>
      </xsl:element>
    </xsl:element>
  </xsl:template>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- Already placed at the top of the stylesheet -->
  <xsl:template match="xsl:import | xsl:param[not(ancestor::xsl:template)] | xsl:include | xsl:output | xsl:template"/>
</xsl:stylesheet>
