/*
 * Decodes one packed instruction word into an opcode number and operand fields, then renders those
 * fields as assembler-style text. decode uses the top byte of value as an index into opTable,
 * which gives a base opcode and an operand format. The format decides which bit fields go into rd,
 * imm and extra, and a few flag bits step the base opcode forward to a neighbouring constant. Bit
 * instructions go through opTable twice, the second time indexed by the third byte. disassemble
 * must run after decode: it looks up the mnemonic in opStrings by opCode and picks the operand
 * layout with a switch over opCode, reading the fields decode filled. The OP_ constants are
 * indices into opStrings, so the two must stay aligned entry for entry.
 */
package rcx;

/**
 * Each instance carries one word and its decoded fields. The opcode and format constants and
 * opStrings are static, while opTable is an instance field built again for every instance, though
 * decode only reads it.
 */
public final class Instruction
{
    // OPCODE ACRONYMS:
    public static final int OP_ADD_B_i         =  1,
    		                OP_ADD_B_rd        =  2,
    		                OP_ADD_W_rd        =  3,
    		                OP_ADDS_rd         =  4,
    		                OP_ADDX_i          =  5,
    		                OP_ADDX_rd         =  6,
    		                OP_AND_i           =  7,
    		                OP_AND_rd          =  8,
    		                OP_ANDC_i          =  9,
    		                
                            /* BRANCH INSTRUCTIONS */
    		                OP_BRA_pc          = 10,
    		                OP_BRN_pc          = 11,
    		                OP_BHI_pc          = 12,
    		                OP_BLS_pc          = 13,
    		                OP_BCC_pc          = 14,
    		                OP_BCS_pc          = 15,
    		                OP_BNE_pc          = 16,
    		                OP_BEQ_pc          = 17,
    		                OP_BVC_pc          = 18,
    		                OP_BVS_pc          = 19,
    		                OP_BPL_pc          = 20,
    		                OP_BMI_pc          = 21,
    		                OP_BGE_pc          = 22,
    		                OP_BLT_pc          = 23,
    		                OP_BGT_pc          = 24,
    		                OP_BLE_pc          = 25;

    /* BIT INSTRUCTIONS */
    // BITOP = the opCode returned from the first opTable lookup.
    private static final int BITOP     = 26;
    /**
     * The bit-operation opcodes are laid out so decode can reach a variant by addition. Within
     * each three-member family the _rd, _ri and _aa forms are consecutive, and each inverting
     * family (BIAND, BILD, BIOR, BIST, BIXOR) starts 3 after its plain one. The six-member
     * families (BCLR, BNOT, BSET, BTST) hold the register-bit-number forms rrd, rri and raa, then
     * the immediate forms ird, iri and iaa. Reordering any of these changes what decode produces
     * and misaligns opStrings.
     */
    public static final int OP_BAND_rd         = 27,
                            OP_BAND_ri         = 28,
                            OP_BAND_aa         = 29,
                            OP_BIAND_rd        = 30,
                            OP_BIAND_ri        = 31,
                            OP_BIAND_aa        = 32,
                            OP_BCLR_rrd        = 33,
                            OP_BCLR_rri        = 34,
                            OP_BCLR_raa        = 35,
                            OP_BCLR_ird        = 36,
                            OP_BCLR_iri        = 37,
                            OP_BCLR_iaa        = 38,
                            OP_BLD_rd          = 39,
                            OP_BLD_ri          = 40,
                            OP_BLD_aa          = 41,
                            OP_BILD_rd         = 42,
                            OP_BILD_ri         = 43,
                            OP_BILD_aa         = 44,
                            OP_BNOT_rrd        = 45,
                            OP_BNOT_rri        = 46,
                            OP_BNOT_raa        = 47,
                            OP_BNOT_ird        = 48,
                            OP_BNOT_iri        = 49,
                            OP_BNOT_iaa        = 50,
                            OP_BOR_rd          = 51,
                            OP_BOR_ri          = 52,
                            OP_BOR_aa          = 53,
                            OP_BIOR_rd         = 54,
                            OP_BIOR_ri         = 55,
                            OP_BIOR_aa         = 56,
                            OP_BSET_rrd        = 57,
                            OP_BSET_rri        = 58,
                            OP_BSET_raa        = 59,
                            OP_BSET_ird        = 60,
                            OP_BSET_iri        = 61,
                            OP_BSET_iaa        = 62,
                            
                            OP_BSR_pc          = 63,
                            
                            OP_BST_rd          = 64,
                            OP_BST_ri          = 65,
                            OP_BST_aa          = 66,
                            OP_BIST_rd         = 67,
                            OP_BIST_ri         = 68,
                            OP_BIST_aa         = 69,
                            OP_BTST_rrd        = 70,
                            OP_BTST_rri        = 71,
                            OP_BTST_raa        = 72,
                            OP_BTST_ird        = 73,
                            OP_BTST_iri        = 74,
                            OP_BTST_iaa        = 75,
                            OP_BXOR_rd         = 76,
                            OP_BXOR_ri         = 77,
                            OP_BXOR_aa         = 78,
                            OP_BIXOR_rd        = 79,
                            OP_BIXOR_ri        = 80,
                            OP_BIXOR_aa        = 81,
                            
    		                OP_CMP_B_i         = 82,
    		                OP_CMP_B_rd        = 83,
    		                OP_CMP_W_rd        = 84,
    		                OP_DAA_rd          = 85,
    		                OP_DAS_rd          = 86,
    		                OP_DEC_rd          = 87,
    		                OP_DIVXU_rd        = 88,
    		                OP_EEPMOV          = 89,
    		                OP_INC_rd          = 90,
    		                
    		                /* JMP/JSR */
    		                OP_JMP_ri          = 91,
    		                OP_JMP_aa          = 92,
    		                OP_JMP_mi          = 93,
    		                OP_JSR_ri          = 94,
    		                OP_JSR_aa          = 95,
    		                OP_JSR_mi          = 96,
    		                OP_LDC_i           = 97,
    		                OP_LDC_rd          = 98,
    		                
    		                /* MOV.X,Y */
    		                OP_MOV_B_RR_rd     = 99,
    		                OP_MOV_B_MR_i      = 100,
    		                OP_MOV_B_MR_ri     = 101,
    		                OP_MOV_B_RM_ri     = 102,
    		                OP_MOV_B_MR_ridis  = 103,
    		                OP_MOV_B_RM_ridis  = 104,
    		                OP_MOV_B_MR_riinc  = 105,
    		                OP_MOV_B_RM_ridec  = 106,
    		                OP_MOV_B_MR_aa8    = 107,
    		                OP_MOV_B_MR_aa16   = 108,
    		                OP_MOV_B_RM_aa16   = 109,
    		                OP_MOV_B_RM_aa8    = 110,
    		                
    		                OP_MOV_W_RR_rd     = 111,
    		                OP_MOV_W_MR_i      = 112,
    		                OP_MOV_W_MR_ri     = 113,
    		                OP_MOV_W_RM_ri     = 114,
    		                OP_MOV_W_MR_ridis  = 115,
    		                OP_MOV_W_RM_ridis  = 116,
    		                OP_MOV_W_MR_riinc  = 117,
    		                OP_MOV_W_RM_ridec  = 118,
    		                OP_MOV_W_MR_aa     = 119,
    		                OP_MOV_W_RM_aa     = 120,
    		                OP_MULXU_rd        = 121,
    		                OP_NOP             = 122,
    		                OP_NOT_rd          = 123,
    		                OP_OR_i            = 124,
    		                OP_OR_rd           = 125,
    		                OP_NEG_rd          = 126,
    		                OP_ORC_i           = 127,
    		                OP_ROTXL_rd        = 130,
    		                OP_ROTXR_rd        = 131,
    		                OP_RTE             = 132,
    		                OP_ROTL_rd         = 133,
    		                OP_ROTR_rd         = 134,
    		                OP_RTS             = 135,
    		                OP_SHLL_rd         = 136,
    		                OP_SHLR_rd         = 137,
    		                OP_SLEEP           = 138,
    		                OP_SHAL_rd         = 139,
    		                OP_SHAR_rd         = 140,
    		                
    		                OP_STC_rd          = 141,
    		                
    		                OP_SUB_B_rd        = 142,
    		                OP_SUB_W_rd        = 143,
    		                
    		                OP_SUBS_rd         = 144,
    		                OP_SUBX_i          = 145,
    		                OP_SUBX_rd         = 146,
    		                OP_XOR_i           = 147,
    		                OP_XOR_rd          = 148,
    		                OP_XORC_i          = 149,
    		                OP_TRAPA           = 150, 
    		                OP_NO              = 255;
    // OPCODE ACRONYMS END
    
    // INSTRUCTION FORMATS:
    public static final int FMT_RD        = 1, // Register,Direct-Operation
                            FMT_RD9       = 19, // like 1, but bit 23 selects the
                                                // opcode 3 further on
						    FMT_RI        = 2, // Register-indirect
						    FMT_RIdis     = 3, // Register-indirect,Displacement
						    FMT_RIincdec  = 4, // Register-indirect,Increment
						    FMT_AA        = 5, // Absolute Address
						    FMT_AA2       = 52,
						    FMT_I         = 6, // Immediate data
						    FMT_PCR       = 7, // PCR based relative addressing
						    FMT_MI        = 8, // memory based memory indirect
						    FMT_ELSE      = 9; // no operands
    // ACRONYMS END

    // indexed by the first byte of the instruction; each entry holds the
    // opcode and the instruction format.
    private int[][] opTable = new int[][]
    		          {{OP_NOP,            FMT_ELSE},     //  00
    		           {OP_SLEEP,          FMT_ELSE},     //  01
    		           {OP_STC_rd,         FMT_RD},       //  02
    		           {OP_LDC_rd,         FMT_RD},       //  03
    		           {OP_ORC_i,          FMT_I},        //  04
    		           {OP_XORC_i,         FMT_I},        //  05
    		           {OP_ANDC_i,         FMT_I},        //  06
    		           {OP_LDC_i,          FMT_I},        //  07
    		           {OP_ADD_B_rd,       FMT_RD},       //  08
    		           {OP_ADD_W_rd,       FMT_RD},       //  09
    		           {OP_INC_rd,         FMT_RD},       //  0a
    		           {OP_ADDS_rd,        FMT_RD},       //  0b
    		           {OP_MOV_B_RR_rd,    FMT_RD},       //  0c   8 bit
    		           {OP_MOV_W_RR_rd,    FMT_RD},       //  0d  16 bit
    		           {OP_ADDX_rd,        FMT_RD},       //  0e
    		           {OP_DAA_rd,         FMT_RD},       //  0f
    		           {OP_SHLL_rd,        FMT_RD9},      //  10
    		           {OP_SHLR_rd,        FMT_RD9},      //  11
    		           {OP_ROTXL_rd,       FMT_RD9},      //  12
    		           {OP_ROTXR_rd,       FMT_RD9},      //  13
    		           {OP_OR_rd,          FMT_RD},       //  14
    		           {OP_XOR_rd,         FMT_RD},       //  15
    		           {OP_AND_rd,         FMT_RD},       //  16
    		           {OP_NOT_rd,         FMT_RD9},      //  17
    		           {OP_SUB_B_rd,       FMT_RD},       //  18
    		           {OP_SUB_W_rd,       FMT_RD},       //  19
    		           {OP_DEC_rd,         FMT_RD},       //  1a
    		           {OP_SUBS_rd,        FMT_RD},       //  1b
    		           {OP_CMP_B_rd,       FMT_RD},       //  1c
    		           {OP_CMP_W_rd,       FMT_RD},       //  1d
    		           {OP_SUBX_rd,        FMT_RD},       //  1e
    		           {OP_DAS_rd,         FMT_RD},       //  1f
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  20
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  21
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  22
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  23
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  24
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  25
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  26
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  27
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  28
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  29
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  2a
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  2b
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  2c
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  2d
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  2e
    		           {OP_MOV_B_MR_aa8,   FMT_AA},       //  2f
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  30
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  31
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  32
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  33
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  34
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  35
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  36
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  37
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  38
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  39
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  3a
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  3b
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  3c
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  3d
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  3e
    		           {OP_MOV_B_RM_aa8,   FMT_AA},       //  3f
    		           {OP_BRA_pc,         FMT_PCR},      //  40
    		           {OP_BRN_pc,         FMT_PCR},      //  41
    		           {OP_BHI_pc,         FMT_PCR},      //  42
    		           {OP_BLS_pc,         FMT_PCR},      //  43
    		           {OP_BCC_pc,         FMT_PCR},      //  44
    		           {OP_BCS_pc,         FMT_PCR},      //  45
    		           {OP_BNE_pc,         FMT_PCR},      //  46
    		           {OP_BEQ_pc,         FMT_PCR},      //  47
    		           {OP_BVC_pc,         FMT_PCR},      //  48
    		           {OP_BVS_pc,         FMT_PCR},      //  49
    		           {OP_BPL_pc,         FMT_PCR},      //  4a
    		           {OP_BMI_pc,         FMT_PCR},      //  4b
    		           {OP_BGE_pc,         FMT_PCR},      //  4c
    		           {OP_BLT_pc,         FMT_PCR},      //  4d
    		           {OP_BGT_pc,         FMT_PCR},      //  4e
    		           {OP_BLE_pc,         FMT_PCR},      //  4f
    		           {OP_MULXU_rd,       FMT_RD},       //  50
    		           {OP_DIVXU_rd,       FMT_RD},       //  51
    		           {OP_NO,             FMT_ELSE},     //  52
    		           {OP_NO,             FMT_ELSE},     //  53
    		           {OP_RTS,            FMT_ELSE},     //  54
    		           {OP_BSR_pc,         FMT_PCR},      //  55
    		           {OP_RTE,            FMT_ELSE},     //  56
    		           {OP_TRAPA,          FMT_RD},       //  57
    		           {OP_NO,             FMT_ELSE},     //  58
    		           {OP_JMP_ri,         FMT_RI},       //  59
    		           {OP_JMP_aa,         FMT_AA},       //  5a
    		           {OP_JMP_mi,         FMT_MI},       //  5b
    		           {OP_NO,             FMT_ELSE},     //  5c
    		           {OP_JSR_ri,         FMT_RI},       //  5d
    		           {OP_JSR_aa,         FMT_AA},       //  5e
    		           {OP_JSR_mi,         FMT_MI},       //  5f
    		           {OP_BSET_rrd,       FMT_RD},       //  60
    		           {OP_BNOT_rrd,       FMT_RD},       //  61
    		           {OP_BCLR_rrd,       FMT_RD},       //  62
    		           {OP_BTST_rrd,       FMT_RD},       //  63
    		           {OP_NO,             FMT_ELSE},     //  64
    		           {OP_NO,             FMT_ELSE},     //  65
    		           {OP_NO,             FMT_ELSE},     //  66
    		           {OP_BST_rd,         FMT_RD9},      //  67
    		           {OP_MOV_B_MR_ri,    FMT_RI},       //  68
    		           {OP_MOV_W_MR_ri,    FMT_RI},       //  69
    		           {OP_MOV_B_MR_aa16,  FMT_AA},       //  6a
    		           {OP_MOV_W_MR_aa,    FMT_AA},       //  6b
    		           {OP_MOV_B_MR_riinc, FMT_RIincdec}, //  6c
    		           {OP_MOV_W_MR_riinc, FMT_RIincdec}, //  6d
    		           {OP_MOV_B_MR_ridis, FMT_RIdis},    //  6e
    		           {OP_MOV_W_MR_ridis, FMT_RIdis},    //  6f
    		           {OP_BSET_ird,       FMT_RD},       //  70
    		           {OP_BNOT_ird,       FMT_RD},       //  71
    		           {OP_BCLR_ird,       FMT_RD},       //  72
    		           {OP_BTST_ird,       FMT_RD},       //  73
    		           {OP_BOR_rd,         FMT_RD9},      //  74
    		           {OP_BXOR_rd,        FMT_RD9},      //  75
    		           {OP_BAND_rd,        FMT_RD9},      //  76
    		           {OP_BLD_rd,         FMT_RD9},      //  77
    		           {OP_NO,             FMT_ELSE},     //  78
    		           {OP_MOV_W_MR_i,     FMT_I},        //  79
    		           {OP_NO,             FMT_ELSE},     //  7a
    		           {OP_EEPMOV,         FMT_ELSE},     //  7b
    		           {BITOP,             FMT_RI},       //  7c
    		           {BITOP,             FMT_RI},       //  7d
    		           {BITOP,             FMT_AA},       //  7e
    		           {BITOP,             FMT_AA},       //  7f
    		           {OP_ADD_B_i,        FMT_I},        //  80
    		           {OP_ADD_B_i,        FMT_I},        //  81
    		           {OP_ADD_B_i,        FMT_I},        //  82
    		           {OP_ADD_B_i,        FMT_I},        //  83
    		           {OP_ADD_B_i,        FMT_I},        //  84
    		           {OP_ADD_B_i,        FMT_I},        //  85
    		           {OP_ADD_B_i,        FMT_I},        //  86
    		           {OP_ADD_B_i,        FMT_I},        //  87
    		           {OP_ADD_B_i,        FMT_I},        //  88
    		           {OP_ADD_B_i,        FMT_I},        //  89
    		           {OP_ADD_B_i,        FMT_I},        //  8a
    		           {OP_ADD_B_i,        FMT_I},        //  8b
    		           {OP_ADD_B_i,        FMT_I},        //  8c
    		           {OP_ADD_B_i,        FMT_I},        //  8d
    		           {OP_ADD_B_i,        FMT_I},        //  8e
    		           {OP_ADD_B_i,        FMT_I},        //  8f
    		           {OP_ADDX_i,         FMT_I},        //  90
    		           {OP_ADDX_i,         FMT_I},        //  91
    		           {OP_ADDX_i,         FMT_I},        //  92
    		           {OP_ADDX_i,         FMT_I},        //  93
    		           {OP_ADDX_i,         FMT_I},        //  94
    		           {OP_ADDX_i,         FMT_I},        //  95
    		           {OP_ADDX_i,         FMT_I},        //  96
    		           {OP_ADDX_i,         FMT_I},        //  97
    		           {OP_ADDX_i,         FMT_I},        //  98
    		           {OP_ADDX_i,         FMT_I},        //  99
    		           {OP_ADDX_i,         FMT_I},        //  9a
    		           {OP_ADDX_i,         FMT_I},        //  9b
    		           {OP_ADDX_i,         FMT_I},        //  9c
    		           {OP_ADDX_i,         FMT_I},        //  9d
    		           {OP_ADDX_i,         FMT_I},        //  9e
    		           {OP_ADDX_i,         FMT_I},        //  9f
    		           {OP_CMP_B_i,        FMT_I},        //  a0
    		           {OP_CMP_B_i,        FMT_I},        //  a1
    		           {OP_CMP_B_i,        FMT_I},        //  a2
    		           {OP_CMP_B_i,        FMT_I},        //  a3
    		           {OP_CMP_B_i,        FMT_I},        //  a4
    		           {OP_CMP_B_i,        FMT_I},        //  a5
    		           {OP_CMP_B_i,        FMT_I},        //  a6
    		           {OP_CMP_B_i,        FMT_I},        //  a7
    		           {OP_CMP_B_i,        FMT_I},        //  a8
    		           {OP_CMP_B_i,        FMT_I},        //  a9
    		           {OP_CMP_B_i,        FMT_I},        //  aa
    		           {OP_CMP_B_i,        FMT_I},        //  ab
    		           {OP_CMP_B_i,        FMT_I},        //  ac
    		           {OP_CMP_B_i,        FMT_I},        //  ad
    		           {OP_CMP_B_i,        FMT_I},        //  ae
    		           {OP_CMP_B_i,        FMT_I},        //  af
    		           {OP_SUBX_i,         FMT_I},        //  b0
    		           {OP_SUBX_i,         FMT_I},        //  b1
    		           {OP_SUBX_i,         FMT_I},        //  b2
    		           {OP_SUBX_i,         FMT_I},        //  b3
    		           {OP_SUBX_i,         FMT_I},        //  b4
    		           {OP_SUBX_i,         FMT_I},        //  b5
    		           {OP_SUBX_i,         FMT_I},        //  b6
    		           {OP_SUBX_i,         FMT_I},        //  b7
    		           {OP_SUBX_i,         FMT_I},        //  b8
    		           {OP_SUBX_i,         FMT_I},        //  b9
    		           {OP_SUBX_i,         FMT_I},        //  ba
    		           {OP_SUBX_i,         FMT_I},        //  bb
    		           {OP_SUBX_i,         FMT_I},        //  bc
    		           {OP_SUBX_i,         FMT_I},        //  bd
    		           {OP_SUBX_i,         FMT_I},        //  be
    		           {OP_SUBX_i,         FMT_I},        //  bf
    		           {OP_OR_i,           FMT_I},        //  c0
    		           {OP_OR_i,           FMT_I},        //  c1
    		           {OP_OR_i,           FMT_I},        //  c2
    		           {OP_OR_i,           FMT_I},        //  c3
    		           {OP_OR_i,           FMT_I},        //  c4
    		           {OP_OR_i,           FMT_I},        //  c5
    		           {OP_OR_i,           FMT_I},        //  c6
    		           {OP_OR_i,           FMT_I},        //  c7
    		           {OP_OR_i,           FMT_I},        //  c8
    		           {OP_OR_i,           FMT_I},        //  c9
    		           {OP_OR_i,           FMT_I},        //  ca
    		           {OP_OR_i,           FMT_I},        //  cb
    		           {OP_OR_i,           FMT_I},        //  cc
    		           {OP_OR_i,           FMT_I},        //  cd
    		           {OP_OR_i,           FMT_I},        //  ce
    		           {OP_OR_i,           FMT_I},        //  cf
    		           {OP_XOR_i,          FMT_I},        //  d0
    		           {OP_XOR_i,          FMT_I},        //  d1
    		           {OP_XOR_i,          FMT_I},        //  d2
    		           {OP_XOR_i,          FMT_I},        //  d3
    		           {OP_XOR_i,          FMT_I},        //  d4
    		           {OP_XOR_i,          FMT_I},        //  d5
    		           {OP_XOR_i,          FMT_I},        //  d6
    		           {OP_XOR_i,          FMT_I},        //  d7
    		           {OP_XOR_i,          FMT_I},        //  d8
    		           {OP_XOR_i,          FMT_I},        //  d9
    		           {OP_XOR_i,          FMT_I},        //  da
    		           {OP_XOR_i,          FMT_I},        //  db
    		           {OP_XOR_i,          FMT_I},        //  dc
    		           {OP_XOR_i,          FMT_I},        //  dd
    		           {OP_XOR_i,          FMT_I},        //  de
    		           {OP_XOR_i,          FMT_I},        //  df
    		           {OP_AND_i,          FMT_I},        //  e0
    		           {OP_AND_i,          FMT_I},        //  e1
    		           {OP_AND_i,          FMT_I},        //  e2
    		           {OP_AND_i,          FMT_I},        //  e3
    		           {OP_AND_i,          FMT_I},        //  e4
    		           {OP_AND_i,          FMT_I},        //  e5
    		           {OP_AND_i,          FMT_I},        //  e6
    		           {OP_AND_i,          FMT_I},        //  e7
    		           {OP_AND_i,          FMT_I},        //  e8
    		           {OP_AND_i,          FMT_I},        //  e9
    		           {OP_AND_i,          FMT_I},        //  ea
    		           {OP_AND_i,          FMT_I},        //  eb
    		           {OP_AND_i,          FMT_I},        //  ec
    		           {OP_AND_i,          FMT_I},        //  ed
    		           {OP_AND_i,          FMT_I},        //  ee
    		           {OP_AND_i,          FMT_I},        //  ef
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f0
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f1
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f2
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f3
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f4
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f5
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f6
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f7
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f8
    		           {OP_MOV_B_MR_i,     FMT_I},        //  f9
    		           {OP_MOV_B_MR_i,     FMT_I},        //  fa
    		           {OP_MOV_B_MR_i,     FMT_I},        //  fb
    		           {OP_MOV_B_MR_i,     FMT_I},        //  fc
    		           {OP_MOV_B_MR_i,     FMT_I},        //  fd
    		           {OP_MOV_B_MR_i,     FMT_I},        //  fe
    		           {OP_MOV_B_MR_i,     FMT_I}};       //  ff

    // indices into an opTable entry:
    private static final int OP = 0, // the opcode value in the array
    					    OPFMT = 1; // the instruction format

    /**
     * Bits 24-31 are the byte that indexes opTable, bits 16-23 the second byte, bits 8-15 the
     * third and bits 0-7 the fourth; every field decode extracts is a shift and mask of this int.
     */
    public int value; // the raw instruction word

    /**
     * Register number taken from a 4-bit field, so 0 to 15; which nibble it comes from depends on
     * the format.
     */
    public int rd;
    /**
     * Starts as the opTable base value and may be stepped forward by decode. Afterwards it is one
     * of the OP_ constants and an index into opStrings, or OP_NO (255) for table slots with no
     * instruction.
     */
    public int opCode;
    /**
     * Format of the first-byte table entry; only decode's switch reads it.
     */
    private int format;
    /**
     * Immediate data, a 16-bit displacement, or for bit instructions a register or bit-number
     * nibble, depending on the opcode.
     */
    public int imm;
    /**
     * Second operand field: a source register nibble, an 8- or 16-bit address, a branch
     * displacement or a bit number, depending on the format.
     */
    public int extra;

    /**
     * Only stores the word; the decoded fields stay zero until decode runs.
     */
    Instruction(int value)
    {
		this.value = value;
    }

    /**
     * Fills opCode, rd, imm and extra from value. Fields the chosen format does not assign keep
     * their earlier value, which is zero on a fresh instance. Exceptions are reported on standard
     * error rather than thrown to the caller.
     */
    void decode()
    {
		try
		{
		    // value >>> 24 is 0-255 for any int, so it indexes the 256-entry table directly. The
		    // unsigned shift matters: >> would give a negative index for words with the top bit
		    // set.
		    int[] entry = opTable[value >>> 24]; // the top byte determines format

		    // The table entry is only a starting point. Several cases below add flag bits to this
		    // base opCode, and the bit-instruction cases replace it with a second lookup.
		    opCode = entry[OP];
		    format = entry[OPFMT];

		    // Each case decides which nibbles or bytes become rd, imm and extra. FMT_ELSE and
		    // FMT_AA return directly and the rest break, which has the same effect because nothing
		    // follows the switch.
		    switch (format)
		    {
				// Instructions without operands, including the OP_NO slots, leave every field
				// untouched.
				case FMT_ELSE:
			    	return;

				case FMT_AA:
			    // BITOP marks first bytes 0x7e and 0x7f, whose actual operation is named by the
			    // third byte.
			    if (opCode == BITOP)
			    {
				// Second lookup with the third byte. Only its opcode is kept; its format just
				// tells whether the inverting bit applies.
				entry = opTable[value >>> 8  & 0xff];
				// When the second entry is FMT_RD9, bit 7 of the fourth byte selects the inverting
				// form three constants on, as in decode's FMT_RD9 case.
				opCode =  entry[OP];
				// FORMAT:byte*/RD9
				if (entry[OPFMT] == FMT_RD9)
				    opCode += (value >>> 7 & 1) * 3;
				// Steps from the _rd form to the _aa form, two constants on. Example: third byte
				// 0x76 gives OP_BAND_rd (27); with bit 7 of the fourth byte set it becomes 30
				// (OP_BIAND_rd), and adding 2 gives 32, OP_BIAND_aa. With that bit clear the
				// result is 29, OP_BAND_aa. Third byte 0x70 gives OP_BSET_ird (60), which is not
				// RD9, so it ends at 62, OP_BSET_iaa.
				opCode += (2);
				// The second byte is the 8-bit absolute address of the operand.
				extra   = value >>> 16 & 0xff; // address
				// Upper nibble of the fourth byte. disassemble uses its low three bits as the bit
				// number for the immediate forms, and the whole nibble as the register for
				// OP_BSET_raa and OP_BCLR_raa.
				imm    = value >>> 4  & 0xf;  // bit number or register
			    }
			    else if (opCode == OP_MOV_B_MR_aa8 || opCode == OP_MOV_B_RM_aa8)
			    {
                // First bytes 0x20-0x3f carry the register in their own low nibble, so 0x2a gives
                // register 10, and the address comes from the second byte.
                rd     = value >>> 24 & 0xf; // register
                extra  = (value >>> 16) & 0xff; // 8-bit address
			    }
			    else
			    {
				// Bit 23, the top bit of the second byte, moves the 16-bit absolute moves from
				// memory-to-register to register-to-memory: 0x6a with that bit set gives 108 + 1 =
				// 109, OP_MOV_B_RM_aa16. Jumps and calls skip the step because the constant after
				// each of them is a different addressing mode.
				if (opCode != OP_JMP_aa && opCode != OP_JSR_aa)
				    opCode +=  value >>> 23 & 1;
				// Register in the low nibble of the second byte; the 16-bit address fills the low
				// half of the word.
				rd     = value >>> 16 & 0xf;
				extra  = value & 0xffff;
			    }
			    return;
			    
				case FMT_RD: // Register Direct
			    // Low nibble of the second byte. Example: 0x08a3 in the top half gives OP_ADD_B_rd
			    // with extra 0xa, printed first by disassemble, and rd 3. For TRAPA, ADDS and SUBS
			    // the high nibble holds a number rather than a register, and disassemble masks it
			    // itself.
			    rd     = value >>> 16 & 0xf;
			    // The >> behaves like >>> here because & 0xf drops any sign bits shifted in.
			    extra  = value >> 20 & 0xf;
			    break;
			
				case FMT_RD9:
					// FMT_RD9 pairs opcodes three constants apart. When bit 23 is set, OP_SHLL_rd
					// (136) becomes OP_SHAL_rd (139), OP_ROTXL_rd (130) becomes OP_ROTL_rd (133)
					// and OP_NOT_rd (123) becomes OP_NEG_rd (126). The operand fields then follow
					// the FMT_RD layout.
					opCode += (value >>> 23 & 1) * 3;
			    rd     = value >>> 16 & 0xf;
			    extra  = value >> 20 & 0xf;
					break;
				
				case FMT_I:
			    // 0x79 is the only immediate form with 16-bit data. Its register sits in the
			    // second byte's low nibble and the data fills the low 16 bits.
			    if (opCode == OP_MOV_W_MR_i)
			    {
				rd = value >>> 16 & 0xf;
				imm = value & 0xffff;
			    }
			    else
			    {
				// Other immediate forms put the register in the low nibble of the first byte and
				// 8-bit data in the second: 0x8a05 in the top half decodes as OP_ADD_B_i with rd
				// 10 and imm 5. For 0x04-0x07, rd just takes 4 to 7 and disassemble does not print
				// it.
				rd = value >>> 24 & 0xf;
				imm = value >>> 16 & 0xff;
			    }
			    break;

				case FMT_PCR:
			    // The displacement is the second byte with bit 0 masked off; for example, 0x46fe
			    // in the top half gives OP_BNE_pc with extra 0xfe.
			    extra  = value >>> 16 & 0xfe;
			    // A set bit 7 marks a negative displacement, widened to 16 bits, so 0xfe becomes
			    // 0xfffe. extra stays a non-negative int no greater than 0xfffe, so a caller
			    // needing the signed value must read it as 16-bit.
			    if ((extra & 0x80) == 0x80) // sign-extend to 16 bit
				extra += 0xff00;
			    break;
			    
				case FMT_MI:
			    // Memory-indirect jumps and calls keep only the 8-bit address from the second
			    // byte.
			    extra = value >>> 16 & 0xff;
			    break;
			
				case FMT_RIincdec:
			    // Bit 23 turns a post-increment load into a pre-decrement store: 0x6c gives 105
			    // (OP_MOV_B_MR_riinc) or 106 (OP_MOV_B_RM_ridec).
			    opCode += (value >>> 23 & 1);
			    // This nibble includes bit 23, so for the store forms extra is 8 to 15;
			    // disassemble masks it with & 7 in those cases.
			    extra  = value >>> 20 & 0xf;
			    rd     = value >>> 16 & 0xf;
					break;

				case FMT_RIdis:
			    // Same direction bit as above: 0x6e yields OP_MOV_B_MR_ridis (103) or
			    // OP_MOV_B_RM_ridis (104). The address-register nibble in extra again carries bit
			    // 23 in its top bit.
			    opCode += (value >>> 23 & 1);
			    rd     = value >>> 16 & 0xf;
			    extra  = value >>> 20 & 0xf;
			    // Full low half of the word, printed in hex by disassemble before the address
			    // register.
			    imm    = value & 0xffff; // displacement
					break;

				case FMT_RI:
			    if (opCode == BITOP) // bitops (rd, ri, aa) are the
			    {                   // only ones to use the imm byte for data
				// First bytes 0x7c and 0x7d: as in the FMT_AA branch, the operation comes from the
				// third byte, with bit 7 of the fourth byte choosing the inverting form.
				entry = opTable[value >>> 8 & 0xff];
				opCode = entry[OP];
					// FORMAT:byte*/RD9
				if (entry[OPFMT] == FMT_RD9)
				    opCode += (value >>> 7 & 1) * 3;
				// One step from _rd to _ri: third byte 0x60 gives OP_BSET_rrd (57) and then 58,
				// OP_BSET_rri; 0x77 with bit 7 set gives 39 + 3 + 1 = 43, OP_BILD_ri.
				opCode++;
				rd     = value >>> 20 & 0xf; // register holding the address
				imm     = value >>> 16 & 0xf;
				// Upper nibble of the fourth byte. For the rri forms disassemble prints it as an
				// 8-bit register; for the others it prints its low three bits as the bit number.
				extra   = value >> 4 & 0xf; // bit#
			    }
			    else
			    {
				// Moves OP_MOV_B_MR_ri (101) to OP_MOV_B_RM_ri (102), and 113 to 114 for words.
				// Because bit 23 is also the top bit of extra, disassemble masks extra with & 7
				// for the store forms.
				opCode += (value >>> 23 & 1);  // 1=reg->mem 0=mem->reg
				rd     = value >>> 16 & 0xf;
				extra  = value >>> 20 & 0xf;
			    }
					break;

				default:
					// Reached only for a format value not covered by the cases above; the fields
					// keep whatever they held.
					System.err.println("unknown opCode FORMAT: " + entry[OPFMT]);
		    }
		}
		catch (Exception e)
		{
		    // Any exception is reported with the word in hex and then swallowed, so decode returns
		    // normally and the fields may be only partly set.
		    System.err.println(e.getClass().getName() + ": " +
				       e.getMessage());
		    System.err.println("   while decoding: 0x" +
				       Integer.toHexString(value));
		}
    }

    /**
     * Builds the mnemonic followed by two spaces, then operands chosen by opCode from the fields
     * decode filled. Without a prior decode opCode is 0, which matches no case, so the result is
     * the opStrings[0] text alone. Register names come from Register.to8String for byte operands
     * and Register.to16String for address and word registers.
     */
    String disassemble()
    {
        String retval = new String();
        try
        {
            // Opcodes past the end of the 152-entry opStrings, such as OP_NO (255), fall to the
            // catch. The result is then only the number, without the two-space separator, and the
            // switch adds nothing, so an undefined first byte comes out as 255.
            retval += opStrings[opCode] + "  ";
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            retval = Integer.toString(opCode);
        }

        // Groups of opcodes that share one operand layout; an opcode with no label here, or one
        // listed under default, keeps just the mnemonic. Labels placed after default still match
        // normally.
        switch (opCode)
        {
	    // Immediate bit number on a register: the low three bits of extra, the second byte's high
	    // nibble, give bit 0 to 7. For example, 0x703a in the top half prints bit 3 of register 10
	    // for bset.
	    case (OP_BAND_rd):
	    case (OP_BIAND_rd):
	    case (OP_BCLR_ird):
	    case (OP_BLD_rd):
	    case (OP_BILD_rd):
	    case (OP_BNOT_ird):
	    case (OP_BOR_rd):
	    case (OP_BIOR_rd):
	    case (OP_BSET_ird):
	    case (OP_BST_rd):
	    case (OP_BIST_rd):
	    case (OP_BTST_ird):
	    case (OP_BXOR_rd):
	    case (OP_BIXOR_rd):
			    retval += "#0x" +
						Integer.toHexString(extra & 0x7) +
						"," + Register.to8String(rd);
		break;
	// Register-held bit number on a register-indirect operand: extra is the fourth byte's upper
	// nibble, and rd is the address register from decode's FMT_RI bit path.
	case (OP_BSET_rri):
	case (OP_BNOT_rri):
	case (OP_BCLR_rri):
	case (OP_BTST_rri):
				retval += Register.to8String(extra)
							+ ",@" + Register.to16String(rd);
	    break;

	// FORMAT.BYTE* rs,@aa8
	case (OP_BSET_raa):
	case (OP_BCLR_raa):
				// imm holds the register nibble and extra the 8-bit address, both set by decode's
				// FMT_AA bit path.
				retval += Register.to8String(imm)
							+ ",@0x" + Integer.toHexString(extra)
									+ ":8";
	    break;

	// Byte register-to-register forms printed source first: extra is the second byte's high nibble
	// and rd its low nibble.
	case (OP_BSET_rrd):
	case (OP_BNOT_rrd):
	case (OP_BCLR_rrd):
	case (OP_BTST_rrd):
	case (OP_ADD_B_rd):
	case (OP_ADDX_rd):
	case (OP_AND_rd):
	case (OP_CMP_B_rd):
	case (OP_MOV_B_RR_rd):
	case (OP_OR_rd):
	case (OP_SUB_B_rd):
	case (OP_SUBX_rd):
	case (OP_XOR_rd):
				retval += Register.to8String(extra) + ","
			+ Register.to8String(rd);
	    break;

	// Bit 3 of extra picks the constant, so extra 0 prints #1 and extra 8 prints #2; its lower
	// bits are ignored.
	case (OP_ADDS_rd):
	case (OP_SUBS_rd):
			retval += "#" + ((extra >>> 3) + 1) + ","
				+ Register.to16String(rd);
	    break;

	// extra is already the sign-extended 16-bit displacement, printed in hex without a 0x prefix,
	// so a second byte of 0xfe shows as fffe:8.
	case (OP_BRA_pc):
	case (OP_BRN_pc):
	case (OP_BHI_pc):
	case (OP_BLS_pc):
	case (OP_BCC_pc):
	case (OP_BCS_pc):
	case (OP_BNE_pc):
	case (OP_BEQ_pc):
	case (OP_BVC_pc):
	case (OP_BVS_pc):
	case (OP_BPL_pc):
	case (OP_BMI_pc):
	case (OP_BGE_pc):
	case (OP_BLT_pc):
	case (OP_BGT_pc):
	case (OP_BLE_pc):
	case (OP_BSR_pc):
			retval += Integer.toHexString(extra) + ":8";
	    break;

	// Byte source register with a 16-bit destination register.
	case (OP_MULXU_rd):
	case (OP_DIVXU_rd):
			retval += Register.to8String(extra) + ","
				+ Register.to16String(rd);
	    break;

	// Absolute-address moves print extra with a :8 or :16 suffix that matches the width decode
	// read.
	case (OP_MOV_B_RM_aa16):
		retval += Register.to8String(rd) + ",@0x" +
				Integer.toHexString(extra) + ":16";
	    break;
	case (OP_MOV_B_RM_aa8):
		retval += Register.to8String(rd) + ",@0x" +
				Integer.toHexString(extra) + ":8";
	    break;
	case (OP_MOV_B_MR_aa8):
		retval += "@0x" + Integer.toHexString(extra) + ":8,"
				+ Register.to8String(rd);
	    break;
	case (OP_MOV_B_MR_aa16):
		retval += "@0x" + Integer.toHexString(extra) + ":16,"
				+ Register.to8String(rd);
	    break;
	case (OP_MOV_W_MR_aa):
		retval += "@0x" + Integer.toHexString(extra) + ":16,"
				+ Register.to16String(rd);
	    break;
	case (OP_MOV_W_RM_aa):
		retval += Register.to16String(rd) + ",@0x" +
				Integer.toHexString(extra) + ":16";
	    break;
	// imm is the full 16-bit immediate taken from the low half of the word.
	case (OP_MOV_W_MR_i):
		retval += "#0x" + Integer.toHexString(imm) + ","
				+ Register.to16String(rd);
	    break;


	// Only the low three bits of extra name the address register.
	case (OP_JMP_ri): // jmp @rd
	case (OP_JSR_ri):
			retval += "@" + Register.to16String(extra & 7);
	    break;

	case (OP_JMP_aa): // jmp @aa
	case (OP_JSR_aa):
			retval += "@0x" + Integer.toHexString(extra) + ":16";
	    break;
	// extra is the 8-bit address that holds the jump target.
	case (OP_JSR_mi): // jsr @@aa memory indirect addressing
	case (OP_JMP_mi):
			retval += "@@0x" + Integer.toHexString(extra) +":8";
	    break;

	// stc prints CCR as the source and ldc prints it as the destination, with rd naming the
	// general register.
	case (OP_STC_rd):
			retval += "CCR," + Register.to8String(rd);
	    break;
	case (OP_LDC_rd):
			retval += Register.to8String(rd) + ",CCR";
	    break;
	// These use imm from the second byte; rd, set from the first byte, is not printed.
	case (OP_LDC_i):
	case (OP_ORC_i):
	case (OP_XORC_i):
	case (OP_ANDC_i):
			retval += "#0x" + Integer.toHexString(imm) + ",CCR";
	    break;
	// Indirect moves: the loads print extra unmasked because bit 23 is clear for them, while the
	// stores mask it with & 7 because decode left bit 23 in its top bit.
	case (OP_MOV_W_MR_ri): // mov rs, dest;
			retval += "@" + Register.to16String(extra) + ","
						+ Register.to16String(rd);
	    break;
	case (OP_MOV_W_RM_ri): // mov rs, dest;
			retval += Register.to16String(rd) + ",@" +
						Register.to16String(extra & 7);
	    break;
	case (OP_MOV_B_MR_ri): // mov rs, dest;
			retval += "@" + Register.to16String(extra) + ","
				+ Register.to8String(rd);
	    break;
	case (OP_MOV_B_RM_ri):
			retval += Register.to8String(rd) + ",@" +
				Register.to16String(extra & 7);
	    break;

	// Post-increment loads print a trailing plus sign after the address register.
	case (OP_MOV_W_MR_riinc): // mov rs, dest;
			retval += "@" + Register.to16String(extra) + "+,"
				+ Register.to16String(rd);
	    break;
	case (OP_MOV_B_MR_riinc): // mov rs, dest;
			retval += "@" + Register.to16String(extra) + "+,"
				+ Register.to8String(rd);
	    break;
	// Displacement forms print imm in hex, then the address register, inside the parentheses.
	case (OP_MOV_W_MR_ridis): // mov rs, dest;
			retval += "@(0x" + Integer.toHexString(imm)
							+ "," + Register.to16String(extra) +
						")," + Register.to16String(rd);
	    break;
	case (OP_MOV_W_RM_ridis): // mov rs, dest;
			retval += Register.to16String(rd) +
						",@(0x" + Integer.toHexString(imm) + ","
							+ Register.to16String(extra & 7) + ")";
	    break;
	case (OP_MOV_B_MR_ridis): // mov rs, dest;
			retval += "@(0x" + Integer.toHexString(imm)
							+ "," + Register.to16String(extra) +
						"),"  + Register.to8String(rd);
	    break;
	case (OP_MOV_B_RM_ridis):
			retval += Register.to8String(rd) +
						",@(0x" + Integer.toHexString(imm) + ","
							+ Register.to16String(extra & 7) + ")";
	    break;
	// Pre-decrement stores are the bit-23 forms of the post-increment opcodes, hence the & 7 mask.
	case (OP_MOV_W_RM_ridec): // mov rs, dest;
			retval += Register.to16String(rd) + ",@-"
							+ Register.to16String(extra & 7);
	    break;
	case (OP_MOV_B_RM_ridec): // mov rs, dest;
			retval += Register.to8String(rd) + ",@-"
				+ Register.to16String(extra & 7);
	    break;
	// Word register-to-register forms print both nibbles as 16-bit registers.
	case (OP_ADD_W_rd): // add.w rs, rd
	case (OP_SUB_W_rd):
	case (OP_CMP_W_rd):
	case (OP_MOV_W_RR_rd):
			retval += Register.to16String(extra) + ","
				+ Register.to16String(rd);
	    break;

	// Immediate byte forms: imm is the second byte and rd the low nibble of the first, so 0xe30f
	// in the top half prints #0xf with register 3 for and.
	case (OP_ADD_B_i):  // add.b #imm, rd
	case (OP_CMP_B_i):
	case (OP_ADDX_i):
	case (OP_MOV_B_MR_i):
	case (OP_SUBX_i):
	case (OP_OR_i):
	case (OP_XOR_i):
	case (OP_AND_i):
			retval += "#0x" + Integer.toHexString(imm) + ","
				+ Register.to8String(rd);
	    break;

	// Single-operand forms, including those reached through the FMT_RD9 bit, print only rd.
	case (OP_SHAL_rd):
	case (OP_SHAR_rd):
	case (OP_SHLL_rd):
	case (OP_SHLR_rd):
	case (OP_ROTL_rd):
	case (OP_ROTR_rd):
	case (OP_ROTXL_rd):
	case (OP_ROTXR_rd):
	case (OP_INC_rd):
	case (OP_DEC_rd):
	case (OP_NOT_rd):
	case (OP_NEG_rd):
			    retval += Register.to8String(rd);
	    break;
	// Only the low two bits of extra are shown as the trap number.
	case (OP_TRAPA):
			retval += "#0x" + Integer.toHexString(extra & 0x3);
	    break;
	// No operands; OP_NO also lands here after its mnemonic lookup has fallen to the catch.
	case (OP_NOP):
	case (OP_EEPMOV):
	case (OP_RTS):
	case (OP_RTE):
	case (OP_SLEEP):
	case (OP_NO):
	default:
	    break;

		// Bit operations on an 8-bit absolute address: the low three bits of imm are the bit
		// number and extra is the address.
		case (OP_BAND_aa):
		case (OP_BIAND_aa):
		case (OP_BCLR_iaa):
		case (OP_BLD_aa):
		case (OP_BILD_aa):
		case (OP_BNOT_iaa):
		case (OP_BOR_aa):
		case (OP_BIOR_aa):
		case (OP_BSET_iaa):
		case (OP_BST_aa):
		case (OP_BIST_aa):
		case (OP_BTST_iaa):
		case (OP_BXOR_aa):
		case (OP_BIXOR_aa):
			    retval += "#0x" + Integer.toHexString(imm & 0x7)
				+ ",@0x" + Integer.toHexString(extra) + ":8";
	    break;
	// Bit operations through an address register: the bit number is the low three bits of extra,
	// taken from the fourth byte, and rd is the address register.
	case (OP_BAND_ri):
	case (OP_BIAND_ri):
	case (OP_BCLR_iri):
	case (OP_BLD_ri):
				case (OP_BILD_ri):
				case (OP_BNOT_iri):
				case (OP_BOR_ri):
				case (OP_BIOR_ri):
				case (OP_BSET_iri):
				case (OP_BST_ri):
				case (OP_BIST_ri):
				case (OP_BTST_iri):
				case (OP_BXOR_ri):
				case (OP_BIXOR_ri):
					retval += "#0x" +
						Integer.toHexString(extra & 0x7) +
							",@"+Register.to16String(rd);
	    break;
		}
	return retval;
    } // END fct disassemble

    /**
     * Mnemonic per opcode value, indexed directly by opCode. Its 152 entries cover 0 to 151, so
     * each OP_ constant must match its position. Indices 0 and 26 (BITOP) hold a placeholder text,
     * 128 and 129 have no OP_ constant, and a few texts end in a space that disassemble carries
     * into its output.
     */
    public static final String opStrings[] =
		new String[]{ "Shouldn't happen",
					  "add.b",
					  "add.b",
					  "add.w",
					  "adds",
					  "addx",
					  "addx",
					  "and",
					  "and",
					  "andc",
					  "bra",
					  "brn ",  // never branch
					  "bhi ",  // higher (!Carry && !Zero)
					  "bls",
					  "bcc",
					  "bcs",
					  "bne",
					  "beq ",
					  "bvc",
					  "bvs",
					  "bpl",
					  "bmi",
					  "bge",
					  "blt",
					  "bgt",
					  "ble",
					  // 26. the bitops
					  "Shouldn't happen",
					  "band",
					  "band",
					  "band",
					  "biand",
					  "biand",
					  "biand",
					  "bclr",
					  "bclr",
					  "bclr",
					  "bclr",
					  "bclr",
					  "bclr",
					  "bld",
					  "bld",
					  "bld",
					  "bild",
					  "bild",
					  "bild",
					  "bnot",
					  "bnot",
					  "bnot",
					  "bnot",
					  "bnot",
					  "bnot",
					  "bor",
					  "bor",
					  "bor",
					  "bior",
					  "bior",
					  "bior",
					  "bset",
					  "bset",
					  "bset",
					  "bset",
					  "bset",
					  "bset",
					  "bsr",
					  "bst",
					  "bst",
					  "bst",
					  "bist",
					  "bist",
					  "bist",
					  "btst",
					  "btst",
					  "btst",
					  "btst",
					  "btst",
					  "btst",
					  "bxor",
					  "bxor",
					  "bxor",
					  "bixor",
					  "bixor",
					  "bixor",
					  // 82. others
					  "cmp.b",
					  "cmp.b",
					  "cmp.w",
					  "daa",
					  "das",
					  "dec",
					  "divxu",
					  "eepmov",
					  "inc",
					  "jmp",
					  "jmp",
					  "jmp",
					  "jsr",  // push tos, jump
					  "jsr",
					  "jsr",
					  "ldc",
					  "ldc",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.b",
					  "mov.w",
					  "mov.w",
					  "mov.w",
					  "mov.w",
					  "mov.w",
					  "mov.w",
					  "mov.w",
					  "mov.w",
					  "mov.w", //AA -> REG
					  "mov.w", //REG -> AA
					  "mulxu",
					  "nop",
					  "not",
					  "or",
					  "or",
					  "neg",
					  "orc",
					  "pop",
					  "push",
					  "rotxl",
					  "rotxr",
					  "rte",
					  "rotl",
					  "rotr",
					  "rts",
					  "shll",
					  "shlr",
					  "sleep",
					  "shal",
					  "shar",
					  "stc",
					  "sub.b",
					  "sub.w",
					  "subs",
					  "subx",
					  "subx",
					  "xor",
					  "xor",
					  "xorc",
					  "trapa",
					  "not implemented", };
}
