<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="who" select="'nobody'"/>
  <xsl:template match="/">
    <xsl:param name="inner">kept</xsl:param>
    <p><xsl:value-of select="concat($who, ':', /a)"/></p>
  </xsl:template>
</xsl:stylesheet>
